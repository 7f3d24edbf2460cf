/*
 * Lists stored push messages and shows a tapped one in a dialog, marking it read when the user
 * confirms. When started with a "Notification" extra, it assigns a new MySQLiteHelper to
 * Global.Helper before any table is read. The rows come from getPushMessages and are fed to
 * PushMessagesAdapter. On a tap, the matching row replaces the tblFCMMessages field. The OK button
 * then updates that row's status by its id and refreshes the badge through Global.setupBadge.
 */
package co.fendezo.pocketsurvey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.fendezo.pocketsurvey.adapters.PushMessagesAdapter;
import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.TblFCMMessages;
import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

public class ActivityInbox extends Activity {
    TblFCMMessages tblFCMMessages = new TblFCMMessages(this);
    ArrayList<TblFCMMessages> lstPushMessages = new ArrayList<>();
    ListView lstMessages;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_list);
        if (getIntent().hasExtra("Notification")) {
            Global.Helper = new MySQLiteHelper(getApplicationContext());
        }

        Global.viewList.clear();
        Global.getViews(this, findViewById(android.R.id.content));
        Global.setResources(this);
        lstMessages = (ListView)findViewById(R.id.lstMessages);
        lstPushMessages = tblFCMMessages.getPushMessages();
        PushMessagesAdapter pushMessagesAdapter = new PushMessagesAdapter(this,R.layout.item_message,lstPushMessages);
        lstMessages.setAdapter(pushMessagesAdapter);
        lstMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView lblMessage = (TextView)view.findViewById(R.id.lblMessage);
                String strNotificationId = lblMessage.getTag().toString();
                final Integer nMessageId = Integer.parseInt(strNotificationId);
                AlertDialog.Builder builder = new AlertDialog.Builder((ActivityInbox.this));
                // The row is chosen by list position, and the field is reassigned so the OK
                // handler acts on this message.
                tblFCMMessages = lstPushMessages.get(position);

                builder.setTitle(Global.getResourceText("lbl_title_message_show"));
                builder.setMessage(tblFCMMessages.strMessage);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(Global.getResourceText("btn_ok_dialog"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the OK button marks the message read; closing the dialog any other
                        // way leaves its status unchanged.
                        tblFCMMessages.updateStatusToRead(tblFCMMessages.nId);
                        Global.setupBadge(ActivityInbox.this);
                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        });
    }

    public void MarkRead() {

    }
}
