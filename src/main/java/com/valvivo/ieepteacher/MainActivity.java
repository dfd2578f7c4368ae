/*
 * Hosts the app's four main tabs as fragments in one container and switches between them by hiding
 * and showing, so each fragment keeps its state. Fragments after the first are added only on their
 * first visit. init records the screen size, registers a push receiver callback that refreshes the
 * home tab, and uploads the client id; the id is uploaded again whenever the receiver reports a
 * new one. A second back press within two seconds exits the app, and onDestroy unregisters the
 * receiver callback.
 */
package com.valvivo.ieepteacher;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.AppManager;
import com.valvivo.ieepteacher.business_modules.home.HomeFragment;
import com.valvivo.ieepteacher.business_modules.home.entity.Message;
import com.valvivo.ieepteacher.business_modules.me.MeFragment;
import com.valvivo.ieepteacher.business_modules.myclass.ClassFragment;
import com.valvivo.ieepteacher.business_modules.teach.TeachFragment;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.GetuiReceiver;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.login.LoginViewModel;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;

public class MainActivity extends BaseActivity {
	private long mExitTime;
	/**
	 * The index order is home, teach, class, me, and it must match both the fragments array and
	 * the ids in onTabSelect.
	 */
	private Button mTabs[];
	private int currentTabIndex;

	private Button btn_home;
	private Button btn_class;
	private Button btn_teach;
	private Button btn_me;

	private BaseFragment[] fragments = new BaseFragment[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		AppManager.getAppManager().finishActivitiesBelowTop();
		init();
	}

	private void init() {
		// The screen size is stored before any fragment is created.
		ScreenSizeHolder.setScreenSize(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager()
				.getDefaultDisplay().getHeight());

		btn_home = (Button) findViewById(R.id.btn_home);
		btn_class = (Button) findViewById(R.id.btn_class);
		btn_teach = (Button) findViewById(R.id.btn_teach);
		btn_me = (Button) findViewById(R.id.btn_me);

		mTabs = new Button[4];
		mTabs[0] = btn_home;
		mTabs[1] = btn_teach;
		mTabs[2] = btn_class;
		mTabs[3] = btn_me;

		// 把第一个tab设为选中状态
		mTabs[0].setSelected(true);

		fragments[0] = new HomeFragment();
		fragments[1] = new TeachFragment();
		fragments[2] = new ClassFragment();
		fragments[3] = new MeFragment();

		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		// Only the home fragment is added now; onTabSelect adds the others lazily.
		trx.add(R.id.fragment_container, fragments[0]).show(fragments[0]).commitAllowingStateLoss();
		
		GetuiReceiver.setOnClientIdListener(new GetuiReceiver.OnClientIdListener() {
			
			@Override
			public void OnClientIdUpdate() {
				updateClientId();
			}

			@Override
			public void OnReceiveMessage(Message msg) {
				// The action must be a numeric string, or valueOf throws. A negative value reloads
				// the home data and starts the app's MediaPlayer; zero or above only calls
				// checkMessage.
				int param = Integer.valueOf(msg.getAction());
				
				if (param < 0) {
					((HomeFragment)fragments[0]).getData();
					
					AppContext.getInstance().getMediaPlayer().start();
				} else {
					((HomeFragment)fragments[0]).checkMessage();
				}
			}
		});

		updateClientId();
	}

	private void updateClientId() {
		UtilsLog.e("MainActivity", "begin update clientid");
		LoginViewModel.getInstance().updateClientID(new OnAppRequestListener() {

			@Override
			public void onAppRequest(final int code, String message, Object object) {
				// The result is routed through AsyncRefreshUIHelper and only logged; code 0 means
				// success.
				AsyncRefreshUIHelper.asyncRefresh(MainActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {

					@Override
					public void onRefresh(Context context) {
						if (code == 0) {
							UtilsLog.e("MainActivity", "update cid success");
						} else {
							UtilsLog.e("MainActivity", "update cid failed");
						}
					}
				});
			}
		});
	}

	/**
	 * An unknown id falls back to index 0. Switching from home to class hides fragments[0], adds
	 * fragments[2] if it is not yet added, shows it, and moves the selected state from mTabs[0] to
	 * mTabs[2].
	 */
	public void onTabSelect(View view) {
		int index = 0;
		switch (view.getId()) {
		case R.id.btn_home:
			index = 0;
			break;
		case R.id.btn_teach:
			index = 1;
			break;
		case R.id.btn_class:
			index = 2;
			break;
		case R.id.btn_me:
			index = 3;
			break;
		}

		// Tapping the tab that is already current skips the transaction, so no fragment is hidden
		// and shown again.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}

			trx.show(fragments[index]).commitAllowingStateLoss();
		}

		mTabs[currentTabIndex].setSelected(false);
		// 把当前tab设为选中状态
		mTabs[index].setSelected(true);
		currentTabIndex = index;
	}

	@Override
	public void onBackPressed() {
		// mExitTime starts at 0, so the first press always shows the toast; a second press within
		// 2000 ms exits.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			showToast("再按一次退出程序");
			mExitTime = System.currentTimeMillis();
		} else {
			AppUtils.exitApp(MainActivity.this);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static listener registered in init, because its callbacks use this activity
		// and its fragments.
		GetuiReceiver.releaseListener();

		fragments[0] = null;
		fragments[1] = null;
		fragments[2] = null;
		fragments[3] = null;
	}
}
