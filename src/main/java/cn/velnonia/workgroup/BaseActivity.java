/*
 * Base for the app's screens: keeps a static list of live activities in creation order and a
 * static Handler that turns numeric message codes into toasts, a vibration or a PlayerService
 * start, passing any other code to the newest activity's onMessage. Callers post through
 * postEmptyMessage, postMessage or dispatchMessage, and the handler runs each message later, so
 * nothing shows before the call returns. onCreate adds the activity to the list and finish removes
 * it. onResume also starts a thread that waits for the network and, when AppState flags it, starts
 * NetService and logs in again.
 */
package cn.velnonia.workgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import bank.app.AppState;
import bank.app.SessionStarter;
import bank.custom.ui.ConfirmDialog;
import bank.custom.ui.LoadingDialog;
import bank.custom.ui.ToastDialog;
import bank.service.NetService;
import bank.service.PlayerService;
import bank.tools.ActivityHelper;
import bank.tools.DialogFactory;
import bank.tools.NetworkUtil;

import cn.velnonia.webrtc.Logger;
import cn.velnonia.workgroupgaochun.R;
import cn.jpush.android.api.JPushInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/*
 * Activity基类,通过handler提供提示消息弹出,声音播放，消息队列接收功能
 */
@SuppressLint("SimpleDateFormat")
public abstract class BaseActivity extends Activity {
	
	/**
	 * Set to the most recently created activity in onCreate; startPlayer and the dialogs built in
	 * onCreate use it.
	 */
	public static Context appContext;
	protected static Vibrator vibrator;
	private static ActivityHelper helper;
	private static ConfirmDialog confirmDialog;
	protected ToastDialog toastDialog;
	/**
	 * Activities in the order onCreate added them; the last one gets every toast and forwarded
	 * message, and all messages are dropped while the list is empty.
	 */
	public static LinkedList<BaseActivity> activityStack = new LinkedList<BaseActivity>();
	/**
	 * Read by code 425: in batch mode sentCount counts successful sends and only the send that
	 * reaches totalCount shows a toast.
	 */
	protected static boolean batchMode = false;
	protected static int totalCount;
	protected static int sentCount = 0;
	/**
	 * Milliseconds added to the device clock by getServerTimeText.
	 */
	public static long timeOffset;
	private LoadingDialog progressDialog = null;

	private static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activityStack.isEmpty()) {
				return;
			}
			// Known codes are handled here; any other code reaches the top activity's onMessage.
			switch (msg.what) {
				case 330://警报
					vibrate();
					break;
				case 415:
					activityStack.getLast().showToast("签到完成.");
					break;
				case 416:
					activityStack.getLast().showToast("签到失败.");
					break;
				case 473:
					activityStack.getLast().showToast("评论成功");
					break;
				case 474:
					activityStack.getLast().showToast("评论失败");
					break;
				case 425:
					// With totalCount 3 and sentCount at 0, the first two 425 messages only raise
					// sentCount to 1 and 2, and the third shows the toast.
					if (batchMode) {
						sentCount++;
						if (sentCount == totalCount) {
							activityStack.getLast().showToast("发送成功");
						}
					} else {
						activityStack.getLast().showToast("发送成功");
					}
					break;
				case 426:
					activityStack.getLast().showToast("发送失败");
					break;
				case 903:
					activityStack.getLast().showToast("...已离线");
					break;
				case 900:
					// obj holds the text passed to postMessage.
					activityStack.getLast().showToast(msg.obj.toString());
					break;
				case 500: //播放警报
					// arg1 1 plays looping, 0 plays once, and any other value does nothing.
					if (msg.arg1 == 1) {
						startPlayer(true);
					} else if (msg.arg1 == 0) {
						startPlayer(false);
					}
					break;
				default:
					// An exception from a subclass's onMessage is printed so the handler keeps
					// serving later messages.
					try {
						activityStack.getLast().onMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}

		}
	};

	public static void postEmptyMessage(int what) {
		messageHandler.sendEmptyMessage(what);
	}

	public static void postMessage(int what, String content) {
		Message message = Message.obtain();
		message.obj = content;
		message.what = what;
		dispatchMessage(message);
	}

	public static void dispatchMessage(Message msg) {
		messageHandler.sendMessage(msg);
	}

	public abstract void onMessage(Message msg);

	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

	public final void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public final void showLongToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void showProgress() {

		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
			progressDialog.setContentView(R.layout.gp_process_bar);// 在show之后执行
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Removing after super.finish keeps the list in step, so finishAll and the handler stop
		// addressing this activity.
		if (activityStack.size() > 0)
			activityStack.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// false for every key, so the event is not reported as consumed even after back finishes
		// the activity.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the polling loop started by onResume, which checks this flag each second.
		networkPending = false;
		JPushInterface.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app posted whenever any of its screens comes forward.
		manager.cancelAll();
		if (!NetworkUtil.isConnected(BaseActivity.this)) {
			networkPending = true;
		}
		// Polls once a second while offline and networkPending, which onPause clears. If online at
		// resume, networkPending is false and the loop exits at once.
		new Thread(new Runnable() {
			public void run() {
				try {
					while (!NetworkUtil.isConnected(BaseActivity.this) && networkPending) {
						Thread.sleep(1000);
					}
					if (NetworkUtil.isConnected(BaseActivity.this)) {
						networkPending = false;
						try {
							// The service is started only once per pending flag, which is cleared
							// before startService and set again when startService throws.
							if (AppState.serviceStartPending) {
								AppState.serviceStartPending = false;
								Intent intent = new Intent(BaseActivity.this, NetService.class);
								getApplication().startService(intent);
								// 等待服务就绪后重新登录
								new Thread(new Runnable() {
									@Override
									public void run() {
										while (NetService.sessionManager == null) {
											Logger.log("NetService Null");
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										if (NetService.sessionManager != null) {
											SessionStarter.start(AppState.getInstance().userName,
													AppState.getInstance().password);
										} else {
											Logger.log("NetService Null");

										}
									}
								}).start();
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppState.serviceStartPending = true;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * volatile because the UI thread writes it in onPause and onResume while the polling thread
	 * reads it.
	 */
	private volatile boolean networkPending = false;

	protected final void initProgressDialog() {
		progressDialog = new LoadingDialog(this, (byte) 0);
		WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
		// 0.5 makes the dialog window half transparent, and 0.8 dims what lies behind it strongly.
		params.alpha = 0.5f;
		params.dimAmount = 0.8f;
		progressDialog.getWindow().setAttributes(params);
	}

	public final void finishActivity() {
		// Calls Activity.finish directly, skipping the override, so this activity stays in
		// activityStack.
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppState.getInstance().registerActivity(this);
		appContext = this;
		// The vibrator and helper are made only by the first activity created; confirmDialog is
		// rebuilt on each create.
		if (vibrator == null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (helper == null) {
			helper = new ActivityHelper(this);
		}
		// The contains check prevents a second entry for the same activity.
		if (!activityStack.contains(this))
			activityStack.add(this);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		toastDialog = new ToastDialog(appContext);
		toastDialog.setContentView(R.layout.gp_custom_dialog_toast);
		toastDialog.setCanceledOnTouchOutside(true);
		confirmDialog = DialogFactory.createConfirmDialog(BaseActivity.appContext, "确定");
	}

	protected static void startPlayer(boolean isLooping) {
		Intent intent = new Intent();
		intent.putExtra("isLooping", isLooping);
		intent.putExtra("play", true);
		intent.setClass(appContext, PlayerService.class);
		appContext.startService(intent);
	}

	public static void finishAll() {
		while (activityStack.size() > 0) {
			// Each finish removes the last entry, so the list shrinks from the top until it is
			// empty.
			activityStack.getLast().finish();
			
		}
	}

	protected static void vibrate() {
		// Vibrates for 500 ms; vibrator is set by the first onCreate.
		vibrator.vibrate(500);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getServerTimeText() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		// With timeOffset 60000 the text is one minute ahead of the device clock, such as 05-10
		// 14:31 instead of 05-10 14:30.
		return format.format(new Date(new Date().getTime() + timeOffset));
	}
}
