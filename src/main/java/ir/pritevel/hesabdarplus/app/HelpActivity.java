/*
 * Shows a list of help topics whose bodies expand and collapse when a row is tapped. Titles and
 * bodies come from two string arrays matched by position. isExpand holds one flag per title and is
 * saved and restored across recreation. Tapping a row flips its flag and asks the adapter to
 * rebind, and the adapter draws each row's title, body and background from that flag.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;

public class HelpActivity extends BaseActivity {

    /**
     * Indexed by the same position as titles, so it needs an entry for every title that can be
     * expanded.
     */
    String[] dialogs;
    /**
     * One flag per title; true means the body text is shown.
     */
    boolean[] isExpand;
    private LayoutInflater mInflater;
    private String[] titles;
    private SpeechListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_help));

        // Set Activity ActionBar Title
        String activityName = Locale.getString(this, R.string.help);
        ActionbarTitle mTitle = new ActionbarTitle();
        mTitle.title1 = activityName;
        setTitle(mTitle);

        titles = Locale.getStringArray(this, R.array.help_titles);
        dialogs = Locale.getStringArray(this, R.array.help_dialogs);

        if (savedInstanceState == null) {
            // All topics start collapsed on first launch.
            isExpand = new boolean[titles.length];
        } else {
            // Restored flags keep the topics that were open still open after recreation.
            isExpand = savedInstanceState.getBooleanArray("isExpand");
        }
        setContentView(R.layout.help_activity);

        Locale.getString(this, R.string.help);

        ListView lstHelp = (ListView) findViewById(R.id.list);
        adapter = new SpeechListAdapter(this);
        lstHelp.setAdapter(adapter);
        lstHelp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggle(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBooleanArray("isExpand", isExpand);
    }

    private class SpeechListAdapter extends BaseAdapter {
        /**
         * Holds the row most recently bound in getView. setTitle, setDialog and setExpanded write
         * through it, so they are valid only right after getView assigns it.
         */
        HelpViewHolder holder = null;

        public SpeechListAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New rows get their typefaces once; recycled rows keep them and get their holder
                // back from the view tag.
                convertView = mInflater.inflate(R.layout.help_item, null);
                holder = new HelpViewHolder();

                holder.llItem = (LinearLayout) convertView.findViewById(R.id.ll_item);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
                holder.txtTitle.setTypeface(Typefaces.get(HelpActivity.this.getBaseContext(), "BYekan"));
                holder.txtDialog = (TextView) convertView.findViewById(R.id.txt_dialog);
                holder.txtDialog.setTypeface(Typefaces.get(HelpActivity.this.getBaseContext(), "BKoodkBd"));

                convertView.setTag(holder);
            } else {
                holder = (HelpViewHolder) convertView.getTag();
            }

            // Calls the adapter's own setTitle, which shadows the activity's title setter inside
            // this inner class.
            setTitle(titles[position]);
            // Body text is set only for expanded rows. A collapsed row may still carry a recycled
            // row's old text, but setExpanded hides it.
            if (isExpand[position]) {
                setDialog(dialogs[position]);
            }
            setExpanded(isExpand[position]);

            return convertView;
        }

        public void setTitle(String title) {
            holder.txtTitle.setText(title);
        }

        public void setDialog(String words) {
            holder.txtDialog.setText(words);
        }

        public void setExpanded(boolean expanded) {
            if (expanded) {
                holder.llItem.setBackgroundResource(R.color.white);
            } else {
                holder.llItem.setBackgroundResource(R.drawable.item_help_selector);
            }
            holder.txtDialog.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }

        /**
         * Example: tapping position 2 turns its flag from false to true, and notifyDataSetChanged
         * rebinds the visible rows so row 2 shows its body.
         */
        public void toggle(int position) {
            isExpand[position] = !isExpand[position];
            this.notifyDataSetChanged();
        }

        class HelpViewHolder {
            LinearLayout llItem;
            TextView txtTitle;
            TextView txtDialog;
        }
    }
}
