#!/usr/bin/env bash
# Starts the app under Robolectric (the Android host here) and prints what its first screen shows.
cd "$(dirname "$0")" && mvn -B -ntp -q test -Dtest=AppStartTest 2>&1 | sed -n '/== Pantalla ==/,/^$/p'
