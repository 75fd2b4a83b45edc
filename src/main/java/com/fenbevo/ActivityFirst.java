/*
 * Shows a four-page swipeable gallery of preview images with an indicator, plus one button that
 * either opens the main app's activity or sends the user to a market page to download it. On
 * creation it starts an OnlineConfigTask, whose worker thread later calls onFetchOnlineConfig.
 * That callback saves the main app's name, package and action and the next fetch interval, then
 * reruns updateUI on the UI thread. updateUI and the button both go through findMainAction, which
 * matches the configured action against installed activities. The static getValue and
 * getAndSaveKey helpers lay JSON values over stored settings and defaults.
 */
package com.fenbevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvilin.keyboard.plugin.emojistyle.nfb.R;
import com.fenbevo.indicator.ViewpageIndicator;
import com.fenbevo.network.OnlineConfigTask;
import com.fenbevo.network.OnlineConfigTaskListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFirst extends Activity implements OnlineConfigTaskListener{
    public static final int P_COUNT = 4;
    TextView mDownloadTextview;
    ViewPager mViewPager;
    static final String CFG_main_name = "main_name";
    static final String CFG_main_pack = "main_pack";
    static final String CFG_main_action = "main_action";
    /**
     * Measured in seconds: initConfig multiplies it by 1000 to compare with millisecond
     * timestamps, so the default of 24*60*60 is one day.
     */
    public static final String CFG_next_interval = "next_interval";
    public static final int  DEF_UPDATE_NEXT_INTERVAL = 24*60*60;
	public static final String EXTRA_PACKAGE = "EXTRA_PACKAGE";
	/**
	 * Holds the System.currentTimeMillis() of the last response that parsed, which initConfig
	 * reads to throttle fetches.
	 */
	public static final String KEY_LAST_CONFIG_TIME = "KEY_LAST_CONFIG_TIME";

    /**
     * Runs on an OnlineConfigTask worker thread, so UI work is posted with runOnUiThread.
     * Malformed JSON is rethrown as IllegalArgumentException, which fetchOnlineConfig catches and
     * counts as a failed fetch, so configRead stays false and another download thread can still
     * deliver.
     */
    @Override
    public void onFetchOnlineConfig(String result) {
        try {
            JSONObject json = new JSONObject(result);
            getAndSaveKey(this, json, CFG_next_interval, DEF_UPDATE_NEXT_INTERVAL);
            getAndSaveKey(this, json, CFG_main_name, getString(R.string.kb_app_name));
            getAndSaveKey(this, json, CFG_main_pack, getString(R.string.kb_app_pack));
            getAndSaveKey(this, json, CFG_main_action, getString(R.string.kb_app_action));
			// Written only after the response parses, so an unparsable reply does not restart the
			// refresh interval.
			Utils.putAndCommitKey(this, KEY_LAST_CONFIG_TIME, System.currentTimeMillis());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            });
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each of these getters returns the last saved config value, falling back to the string
     * resource until a config has been stored.
     */
    String getMainAppPack(){
        return Utils.getByKey(this, CFG_main_pack, getString(R.string.kb_app_pack));
    }

    String getMainAppAction(){
        return Utils.getByKey(this, CFG_main_action, getString(R.string.kb_app_action));
    }

    String getMainAppName(){
        return Utils.getByKey(this, CFG_main_name, getString(R.string.kb_app_name));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only starts the background fetch; its result comes back later through
        // onFetchOnlineConfig.
        fetchConfig();
        MobclickAgent.setCheckDevice(false);
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this,
                this.getString(R.string.UMENG_APPKEY), this
                .getPackageName()));
		setContentView(R.layout.activity_first);
		mViewPager = (ViewPager) findViewById(R.id.viewpage);
		mViewPager.setAdapter(new PagerAdapter() {
            
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// comparison is enough.
				return view == object;
			}
            
			@Override
			public int getCount() {
				return P_COUNT;
			}
            
			@Override
			public Object instantiateItem(ViewGroup container,
					final int position) {
				final ImageView view = new ImageView(getApplicationContext());
                // Images are addressed as R.drawable.ps_1 plus the position, so pages 0 to 3 use
                // four consecutive drawable IDs starting at ps_1.
                view.setImageResource(R.drawable.ps_1+position);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
				container.addView(view);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        MobclickAgent.onEvent(getApplicationContext(),
                                "click_fullscreen");
						Intent intent = new Intent(getApplicationContext(),
								ActivitySecond.class);
						// ActivitySecond receives the zero-based page index, 0 to P_COUNT-1, under
						// CLICK_ID.
						intent.putExtra("CLICK_ID", position);
						startActivity(intent);
					}
				});
				return view;
			}
            
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				if (object instanceof View) {
					// Removes the ImageView that instantiateItem added to the container.
					container.removeView((View) object);
				}
			}
		});
		mViewPager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}
                    
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
                    
					@Override
					public void onPageSelected(int position) {
						MobclickAgent.onEvent(getApplicationContext(),
								"scroll_pager");
					}
				});
        
		ViewpageIndicator indicator = (ViewpageIndicator) findViewById(R.id.viewpager_indicator);
		indicator.setViewPager(mViewPager);
        
		mDownloadTextview = (TextView) findViewById(R.id.downloadlabel);
        // This first pass uses stored or default config; onFetchOnlineConfig repeats it when fresh
        // values arrive.
        updateUI();
		TextView btnApply = (TextView) findViewById(R.id.ok);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true makes findMainAction act: start the main app's activity or open its
				// market page.
				findMainAction(true);
			}
		});
        
		findViewById(R.id.phone).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Smooth-scrolls the pager back to the first page.
                        mViewPager.setCurrentItem(0, true);
                    }
                });
	}

    /**
     * Does nothing until onCreate has bound the download label.
     */
    void updateUI(){
        if(mDownloadTextview!=null) {
            final TextView btnApply = (TextView) findViewById(R.id.ok);
            mDownloadTextview.setText(getString(R.string.downloadlabel, getMainAppName()));
            // With false, findMainAction only counts matching activities; a positive count means
            // the main app is installed, so the label is hidden and the button reads enable.
            if (findMainAction(false) > 0) {
                mDownloadTextview.setVisibility(View.GONE);
                btnApply.setText(R.string.enable);
            } else {
                mDownloadTextview.setVisibility(View.VISIBLE);
                btnApply.setText(R.string.download);
            }
            final View topGroup = findViewById(R.id.fbtopview);
            final View buttonGroup = findViewById(R.id.fbbottomview);
            // After layout, if the top group's bottom lies below the button group's top, the top
            // group slides up by the overlap over 800 ms; e.g. a top bottom of 900 and a button
            // top of 850 move it by -50 pixels.
            ViewUtils.doOnPreDraw(buttonGroup, true, new Runnable() {
                @Override
                public void run() {
                    Rect topRect = new Rect();
                    topGroup.getGlobalVisibleRect(topRect);
                    Rect buttonRect = new Rect();
                    buttonGroup.getGlobalVisibleRect(buttonRect);
                    int bottomTop = buttonRect.top;
                    if (topRect.bottom > bottomTop) {
                        topGroup.animate().translationYBy(bottomTop - topRect.bottom).setDuration(800);
                    }
                }
            });
        }
    }

    private void fetchConfig() {
        new OnlineConfigTask(this).initConfig();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Builds an intent for the configured action, with this package's name in EXTRA_PACKAGE, and
     * returns how many activities accept it. With doAction true it also acts: if none match it
     * opens the main package's market page, or shows a network error toast when no market intent
     * is returned; if some match it starts the intent.
     */
    public int findMainAction(boolean doAction) {
        Intent intent = new Intent(getMainAppAction());
        intent.putExtra(EXTRA_PACKAGE, getPackageName());
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        int count = 0;
        // No match leaves count at 0, which updateUI shows as the download state.
        if(list!=null && list.size()==0){
            if(doAction && !TextUtils.isEmpty(getPackageName())) {
                MobclickAgent.onEvent(getApplicationContext(), "click_download");
                Intent marketIntent = Utils.openAppInMarket(this, getMainAppPack());
                if (marketIntent != null) {
                    startActivity(marketIntent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.network_err, Toast.LENGTH_LONG).show();
                }
            }
        }else{
            if(doAction) {
                MobclickAgent.onEvent(getApplicationContext(),
                        "click_enable");
                startActivity(intent);
            }
            count = list.size();
        }
        return count;
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent can track the session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    /**
     * Returns defValue when the key is missing, holds JSON null, or cannot be read as an int, and
     * swallows the exception; e.g. {"next_interval":3600} gives 3600 while {"next_interval":null}
     * gives the default.
     */
    public static int getValue(JSONObject json, String key, int defValue) {
        if(json.has(key)) {
            try {
                if (!json.isNull(key))defValue=json.getInt(key);
            } catch (JSONException e) {
            }
        }
        return defValue;
    }

    /**
     * Same rule for strings: missing, null or unreadable values yield defValue.
     */
    public static String getValue(JSONObject json, String key, String defValue) {
        if(json.has(key)) {
            try {
                if (!json.isNull(key))defValue=json.getString(key);
            } catch (JSONException e) {
            }
        }
        return defValue;
    }

    /**
     * The stored value, or defValue when nothing is stored, becomes the fallback, so a key absent
     * from the response keeps its previous value; the result is committed either way.
     */
    static String getAndSaveKey(Context context, JSONObject json, String key, String defValue){
        String value = getValue(json, key, Utils.getByKey(context, key, defValue));
        Utils.putAndCommitKey(context, key, value);
        return value;
    }

    /**
     * Integer version; e.g. a response without next_interval keeps the stored interval, or 86400
     * on the first run.
     */
    static int getAndSaveKey(Context context, JSONObject json, String key, int defValue){
        int value = getValue(json, key, Utils.getByKey(context,key, defValue));
        Utils.putAndCommitKey(context, key, value);
        return value;
    }
}
