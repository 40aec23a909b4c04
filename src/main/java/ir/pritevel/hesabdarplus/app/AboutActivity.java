/*
 * Shows the about screen: the app name, a fixed version label, a credits area and contact links,
 * all set in one typeface loaded through Typefaces. Tapping the website text or one of four social
 * icons opens its address through openWebURL. An action-bar email item opens a mail composer or,
 * when no mail app exists, shows a message box. The credits animate on their own: slide runs an
 * endless fade on the name view and swaps names while it is transparent. At set points it calls
 * slideTitle, a single fade out and back that switches the heading between developer and
 * special-thanks text.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.widget.MessageBox;

public class AboutActivity extends BaseActivity {

    TextView developerTitle;
    TextView developerName;
    ObjectAnimator titleAnimator;
    ObjectAnimator nameAnimator;

    /**
     * Index of the name to show next, from 0 to 3. It advances only on every second repeat of the
     * name animator, and slide resets it to 0.
     */
    int nameIndex = 0;
    /**
     * Alpha range of the name fade: each leg runs from fully visible to transparent, or back.
     */
    float startAlpha = 1.0f;
    float endAlpha = 0.0f;
    /**
     * True while the heading shows the developer text; flipped at the midpoint of each slideTitle
     * run.
     */
    boolean showingDeveloper = true;

    /**
     * Flipped on every repeat of the name animator. It becomes false after a repeat at the
     * transparent end and true after one at the visible end, and only the visible-end repeats
     * advance nameIndex or trigger slideTitle.
     */
    boolean slideActive=true;
    boolean titleToggle=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_info));

        String activityName = Locale.getString(this, R.string.about);
        ActionbarTitle mTitle = new ActionbarTitle();
        mTitle.title1 = activityName;
        setTitle(mTitle);

        TextView appName = (TextView) findViewById(R.id.txt_application_name);
        appName.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        appName.setText(Locale.getString(getApplicationContext(), R.string.application_name));

        appName = (TextView) findViewById(R.id.txt_application_name_2);
        appName.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        appName.setText("+");

        TextView versionTitle = (TextView) findViewById(R.id.version_title);
        versionTitle.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        versionTitle.setText(Locale.getString(getApplicationContext(), R.string.version));

        TextView versionCode = (TextView) findViewById(R.id.version_code);
        versionCode.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        // The version label is fixed text, not read from the installed package.
        String versionName = "2 . 2 . 1";
        versionCode.setText(versionName);

        developerTitle = (TextView) findViewById(R.id.developer_title);
        developerTitle.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        developerTitle.setText(Locale.getString(getApplicationContext(), R.string.developer));

        developerName = (TextView) findViewById(R.id.developer_name);
        developerName.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        // This first name is the same one index 3 sets, so each animation cycle ends back on it
        // before restarting.
        developerName.setText(Locale.getString(getApplicationContext(), R.string.ghaisar_davar));

        TextView website = (TextView) findViewById(R.id.website);
        // Declared final so the click listener below can capture it.
        final String webSite = getResources().getString(R.string.company_website);
        website.setText(webSite);

        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebURL(webSite);
            }
        });

        ImageView facebook = (ImageView) findViewById(R.id.facebook);
        ImageView twitter = (ImageView) findViewById(R.id.twitter);
        ImageView gPlus = (ImageView) findViewById(R.id.google_plus);
        ImageView youtube = (ImageView) findViewById(R.id.youtube);

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebookClick(v);
            }
        });
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTwitterClick(v);
            }
        });
        gPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGPlusClick(v);
            }
        });
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onYouTube(v);
            }
        });

        // Starts the credits animation; the first fade begins only after slide's start delay.
        slide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Locale.getString(this, R.string.email)).setIcon(R.drawable.ic_action_email)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onEmailClick();
                        // Returning false leaves the menu system to continue its normal handling
                        // of the item.
                        return false;
                    }
                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through to the superclass handler, whose
        // result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onEmailClick() {
        String email = getResources().getString(R.string.company_email);
        // ACTION_SENDTO with a mailto Uri limits the chooser to mail apps; the address comes from
        // resources and the subject is fixed.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");

        try {
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (ActivityNotFoundException ex) {
            MessageBox msg = new MessageBox(this, R.drawable.ic_action_info, Locale.getString(this, R.string.email),
                    Locale.getString(this, R.string.no_email_app), MessageBox.MessageBoxButtons.OK, true,
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            msg.show();
        }
    }

    public void onFacebookClick(View view) {
        openWebURL("https://www.facebook.com/example.page");
    }

    public void onTwitterClick(View view) {
        openWebURL("https://twitter.com/example_account");
    }

    public void onYouTube(View view) {
        openWebURL("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
    }

    public void onGPlusClick(View view) {
        openWebURL("https://plus.google.com/u/0/000000000000000000000/posts");
    }

    public void openWebURL(String url) {
        // The system picks the app that opens the address from this ACTION_VIEW intent.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browse);
    }

    /**
     * Fades the heading out and back once. A repeat count of 1 in REVERSE mode gives two 1500 ms
     * legs, 1→0 then 0→1, so the single onAnimationRepeat fires while the heading is transparent
     * and the text swap is hidden. A previous run still going is cancelled first, so two animators
     * never drive the view at once.
     */
    private void slideTitle() {
        if (titleAnimator != null && titleAnimator.isRunning()) {
            titleAnimator.cancel();
        }
        titleAnimator = ObjectAnimator.ofFloat(developerTitle, "alpha", 1.0f, 0.0f);
        titleAnimator.setDuration(1500);
        titleAnimator.setRepeatCount(1);
        titleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        titleAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                titleToggle=!titleToggle;
                // Alternates on each call: the first run after launch switches to special thanks,
                // and the next one brings back the developer text.
                showingDeveloper = !showingDeveloper;
                if (showingDeveloper) {
                    developerTitle.setText(Locale.getString(getApplicationContext(), R.string.developer));
                } else {
                    developerTitle.setText(Locale.getString(getApplicationContext(), R.string.special_thanks));
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        titleAnimator.start();
    }

    /**
     * Restarts the endless name fade from index 0. With INFINITE repeats in REVERSE mode, each
     * 1500 ms leg ends in onAnimationRepeat, alternately at alpha 0 and alpha 1. Repeat 1
     * (transparent) sets the index 0 name, and repeat 2 (visible) rewrites it and moves to index
     * 1. Repeats 3 and 4 do the same for index 1, and 5 and 6 for index 2, where repeat 6 also
     * starts slideTitle. Repeat 7 sets the index 3 name, and repeat 8 calls slide again.
     */
    private void slide() {
        // Cancelling first matters because slide is also called from inside this animator's own
        // repeat callback.
        if (nameAnimator != null && nameAnimator.isRunning()) {
            nameAnimator.cancel();
        }

        nameIndex = 0;
        slideActive=true;
        nameAnimator = ObjectAnimator.ofFloat(developerName, "alpha", startAlpha, endAlpha);
        nameAnimator.setDuration(1500);
        nameAnimator.setRepeatCount(ValueAnimator.INFINITE);
        nameAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // Every restart waits 5000 ms before fading, so the index 3 name stays visible that long
        // between cycles.
        nameAnimator.setStartDelay(5000);
        nameAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Each cycle starts a heading fade, switching away from the developer text while
                // the first names show; the call at repeat 6 switches it back in time for the
                // index 3 name.
                slideTitle();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                slideActive=!slideActive;
                Log.i("Parsa", "OnRepeat");
                if (nameIndex == 0) {
                    developerName.setText(Locale.getString(getApplicationContext(), R.string.ardeshir));
                }
                else if (nameIndex == 1) {
                    developerName.setText(Locale.getString(getApplicationContext(), R.string.kambiz));
                }
                else if (nameIndex == 2) {
                    developerName.setText(Locale.getString(getApplicationContext(), R.string.kamyar));
                }
                else if (nameIndex == 3) {
                    developerName.setText(Locale.getString(getApplicationContext(), R.string.ghaisar_davar));
                }

                // Only visible-end repeats get here, so slideTitle starts just once per cycle,
                // when the index 2 name is on screen.
                if(slideActive){
                    if (nameIndex == 2) {
                        slideTitle();
                    }
                }

                if(slideActive){
                    if (nameIndex == 3) {
                        nameIndex = 0;
                        // slide cancels this animator and installs a fresh one, so no further
                        // repeats of the current animator reach this listener.
                        slide();
                    } else {
                        nameIndex++;
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        nameAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the endless name fade so its listener no longer changes views after the activity
        // is destroyed.
        if (nameAnimator != null) {
            nameAnimator.cancel();
        }
    }

}
