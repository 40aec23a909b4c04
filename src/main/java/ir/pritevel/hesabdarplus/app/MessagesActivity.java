/*
 * Shows the messages screen. It loads the messages in the background only while the
 * "main_msg_counter" setting is above zero; in that case onCreate finds or adds a TaskFragment
 * tagged "Task". On a fresh start, onTaskInitialization calls refresh, which starts that fragment
 * with the application context. onDoingTask reads Messages through ORMCheck, and onPostExecute
 * passes them to showMessages, which swaps in a MessagesFragment. The delete menu item zeroes the
 * counter and shows the fragment with no messages.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Messages;
import ir.pritevel.hesabdarplus.database.ORMCheck;
import ir.pritevel.hesabdarplus.view.MessagesFragment;
import ir.pritevel.hesabdarplus.widget.TaskFragment;

public class MessagesActivity extends BaseActivity implements TaskFragment.TaskCallbacks{

    TaskFragment dataGetter;
    /**
     * True only when onCreate ran without saved state; onTaskInitialization uses it so that a
     * recreated activity does not start another load.
     */
    private boolean isSavedInstanceStateNull = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.isSavedInstanceStateNull = false;
        }else{
            this.isSavedInstanceStateNull = true;
        }

        // With a counter of 0 or no stored value, no TaskFragment is looked up or added, and
        // dataGetter stays null.
        int cc = SettingHelper.getInt(getApplicationContext(), SettingHelper.MESSAGE_COUNTER, 0);
        if(cc > 0){
            FragmentManager fm = getSupportFragmentManager();
            // Reuses a fragment already registered under "Task", such as one left from an earlier
            // instance, instead of adding a second one.
            dataGetter = (TaskFragment) fm.findFragmentByTag("Task");
            if (dataGetter == null){
                dataGetter = new TaskFragment();
                dataGetter.setCancelable(true);
                fm.beginTransaction().add(dataGetter, "Task").commit();
            }
        }

        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_comment));

        setTitle();
    }

    private void setTitle(){
        String mainTitle = Locale.getString(this, R.string.messages);

        ActionbarTitle mTitle = new ActionbarTitle();
        mTitle.title1 = mainTitle;
        setTitle(mTitle);
    }

    public void refresh(){
        // Needs dataGetter to be set, which happens only when onCreate saw a positive counter.
        dataGetter.start(getApplicationContext());
    }

    private void showMessages(Messages msgs){
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        // The messages reach the fragment as a serializable argument under "Messages"; clearing
        // passes null here.
        args.putSerializable("Messages", msgs);
        fragment.setArguments(args);
        switchContent(fragment);
    }

    private void onClearMessagesClick(){
        // Zeroing the counter means the next onCreate will not attach the loading fragment.
        SettingHelper.putInt(this, SettingHelper.MESSAGE_COUNTER, 0);
        showMessages(null);
    }

    //region menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Locale.getString(this, R.string.delete)).setIcon(R.drawable.ic_action_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onClearMessagesClick();
                // Returning false does not mark the click as consumed.
                return false;
            }
        }).setShowAsAction(2);

        return true;
    }
    //endregion

    //region events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public Object onDoingTask(Object... object) {
        // object[0] must be a Context; refresh passes the application context.
        Context context = (Context)object[0];
        ORMCheck orm = new ORMCheck(context.getApplicationContext(), null, new Check());
        return orm.getMessages(context);
    }

    @Override
    public void onProgressUpdate(int percent) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPostExecute(Object o) {
        // Casts back the value that onDoingTask returned.
        Messages msgs = (Messages)o;
        showMessages(msgs);
    }

    @Override
    public void onTaskInitialization() {
        if(isSavedInstanceStateNull) {
            refresh();
        }
    }
    //endregion
}
