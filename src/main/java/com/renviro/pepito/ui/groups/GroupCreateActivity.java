package com.renviro.pepito.ui.groups;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.contacts.ContactSelectionActivity;
import com.renviro.pepito.ui.conversation.conversation.ConversationActivity;
import com.renviro.pepito.ui.groups.data.GroupActionResult;
import com.renviro.pepito.ui.groups.data.GroupData;
import com.renviro.pepito.ui.groups.data.Result;
import com.renviro.pepito.util.TextSecurePreferences;
import com.renviro.pepito.util.ViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.whispersystems.libsignal.util.guava.Optional;

/**
 * Creates a group, or edits the one given in the extra "group_recipient": its name, avatar and
 * members (tap a member to take it out).
 */
public class GroupCreateActivity extends PassphraseRequiredActionBarActivity implements IContractGroupCreate.View {

    private static final String TAG = GroupCreateActivity.class.getSimpleName();

    private static final int PICK_AVATAR   = 1;
    private static final int PICK_CONTACTS = 2;

    private IContractGroupCreate.Presenter presenter;
    private EditText  editTextName;
    private ImageView imageViewAvatar;
    private Button    buttonAddMember;
    private Button    buttonSave;
    private ArrayAdapter<String> membersAdapter;
    private ProgressDialog progressDialog;

    private Address groupAddress;
    private String  groupId;
    private Bitmap  avatarBmp;
    private final List<Recipient> members = new ArrayList<>();
    private final Set<Recipient>  admins  = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean ready) {
        setContentView(R.layout.activity_group_create);
        editTextName    = ViewUtil.findById(this, R.id.group_create_name);
        imageViewAvatar = ViewUtil.findById(this, R.id.group_create_avatar);
        buttonAddMember = ViewUtil.findById(this, R.id.group_create_add_member);
        buttonSave      = ViewUtil.findById(this, R.id.group_create_save);
        ListView listViewMembers = ViewUtil.findById(this, R.id.group_create_members);

        membersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listViewMembers.setAdapter(membersAdapter);
        listViewMembers.setOnItemClickListener((parent, view, position, id) -> {
            members.remove(position);
            refreshMembers();
        });

        imageViewAvatar.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR));
        buttonAddMember.setOnClickListener(v -> startActivityForResult(
                new Intent(this, ContactSelectionActivity.class).putExtra("multi_select", true), PICK_CONTACTS));
        buttonSave.setOnClickListener(v -> save());

        presenter = new GroupCreatePresenter(this, this);

        groupAddress = getIntent().getParcelableExtra("group_recipient");
        if (groupAddress != null) {
            presenter.getInfoExistingGroupByAddress(groupAddress.toGroupString());
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (reqCode == PICK_AVATAR && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                avatarBmp = BitmapFactory.decodeStream(in);
                imageViewAvatar.setImageBitmap(avatarBmp);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        } else if (reqCode == PICK_CONTACTS) {
            List<Address> addresses = data.getParcelableArrayListExtra("addresses");
            List<Recipient> recipients = new ArrayList<>();
            for (Address address : addresses) {
                recipients.add(Recipient.from(this, address, false));
            }
            // Only an existing push group refuses members that are not registered.
            presenter.addMembers(recipients, groupAddress != null && !groupAddress.isMmsGroup());
        }
    }

    private void save() {
        String name = editTextName.getText().toString();
        Set<Recipient> memberSet = new LinkedHashSet<>(members);
        if (groupId != null) {
            presenter.updateSignalGroup(groupId, avatarBmp, name, memberSet, admins);
            return;
        }
        for (Recipient member : members) {
            if (member.getRegistered() != RecipientDatabase.RegisteredState.REGISTERED) {
                presenter.createMmsGroupTask(memberSet);
                return;
            }
        }
        Address self = Address.fromSerialized(TextSecurePreferences.getLocalNumber(this));
        presenter.createSignalGroup(avatarBmp, name, memberSet,
                new LinkedHashSet<>(Collections.singleton(Recipient.from(this, self, false))));
    }

    private void refreshMembers() {
        membersAdapter.clear();
        for (Recipient member : members) {
            membersAdapter.add(member.toShortString());
        }
    }

    @Override
    public void showProgressDialog(int titleId, int contentId) {
        progressDialog = ProgressDialog.show(this, getString(titleId), getString(contentId), true);
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void loadInfoGroup(Optional<GroupData> accountGroupData) {
        GroupData groupData = accountGroupData.get();
        groupId = groupData.getGroupId();
        editTextName.setText(groupData.getName());
        avatarBmp = groupData.getAvatarBmp();
        if (avatarBmp != null) {
            imageViewAvatar.setImageBitmap(avatarBmp);
        }
        members.addAll(groupData.getMembers());
        admins.addAll(groupData.getAdmins());
        refreshMembers();
    }

    @Override
    public void addMembersToList(List<Result> resultList) {
        for (Result result : resultList) {
            if (result.getRecipient() == null) {
                Toast.makeText(this, result.getReason(), Toast.LENGTH_LONG).show();
            } else if (!members.contains(result.getRecipient())) {
                members.add(result.getRecipient());
            }
        }
        refreshMembers();
    }

    @Override
    public void prepareUiForSaveGroup() {
        setFormEnabled(false);
    }

    @Override
    public void prepareUiForFinishSaveGroup() {
        setFormEnabled(true);
    }

    private void setFormEnabled(boolean enabled) {
        editTextName.setEnabled(enabled);
        imageViewAvatar.setEnabled(enabled);
        buttonAddMember.setEnabled(enabled);
        buttonSave.setEnabled(enabled);
    }

    @Override
    public void handleResultInCreateSignalGroup(Optional<GroupActionResult> groupActionResultOptional) {
        handleResult(groupActionResultOptional);
    }

    @Override
    public void handleResultInUpdateSignalGroup(Optional<GroupActionResult> groupActionResultOptional) {
        handleResult(groupActionResultOptional);
    }

    private void handleResult(Optional<GroupActionResult> groupActionResultOptional) {
        if (groupActionResultOptional.isPresent()) {
            handleOpenConversation(groupActionResultOptional.get());
        } else {
            Toast.makeText(this, R.string.GroupCreateActivity_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleOpenConversation(GroupActionResult groupActionResult) {
        startActivity(ConversationActivity.createIntent(this, groupActionResult.getGroupRecipient().getAddress(),
                groupActionResult.getThreadId(), 2));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.stopAsyncs();
        }
        dismissProgressDialog();
        super.onDestroy();
    }
}
