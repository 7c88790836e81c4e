/*
 * Serves as the base for screens that bind to CarService and exchange Messages with it, placing
 * subclass content inside the baseContent LinearLayout of R.layout.base. A non-null
 * serviceMessenger is the only bound flag. Every outgoing message carries replyMessenger as
 * replyTo, so the service can answer to replyHandler. Binding sends 101 and unbinding sends 100.
 * dispatchMessage hands data messages, as judged by LogTags.isDataMessage, to
 * handleServiceMessage, which subclasses override.
 */
package pro.bradazo.carmonitor.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.LogTags;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.logic.CarService;
import pro.bradazo.carmonitor.util.Logger;

public class BaseActivity extends SherlockFragmentActivity implements ServiceConnection {
	private Intent	 serviceIntent;
	private BradazoApp app;

	private Messenger serviceMessenger;

	private LinearLayout contentLayout;

	protected BluetoothAdapter bluetoothAdapter;

	/**
	 * getClass is evaluated at runtime, so this holds the concrete subclass name.
	 */
	protected final String activityName = this.getClass().getSimpleName();

	private final Handler replyHandler = new ReplyHandler(this);
	/**
	 * Set as replyTo on every message sent to the service.
	 */
	private final Messenger replyMessenger = new Messenger(replyHandler);

	private void setContent(View contentView) {
		// Each call replaces earlier content; the new view fills the container.
		contentLayout.removeAllViews();
		ViewGroup.LayoutParams contentViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentLayout.addView(contentView, contentViewLayoutParams);
	}

	protected synchronized void unbindFromService() {
		if (isBound()) {
			Message note;
			synchronized (this.serviceMessenger) {
				// 100 is sent while still bound; after unbindService, nulling the messenger makes
				// isBound false.
				note = Message.obtain(null, 100);
				this.sendMessageToService(note);

				// unbind from CarService
				this.unbindService(this);
				this.serviceMessenger = null;
			}
		}
	}

	protected void sendMessageWhat(int msgWhat) {
		Message msg = Message.obtain(null, msgWhat);
		sendMessageToService(msg);
	}

	protected void sendMessageToService(Message msg) {
		// While unbound, the message is logged and dropped rather than queued.
		if (!isBound()) {
			Logger.info(LogTags.TAG, "BaseActivity/sendMessageToService but service is not connected!!");
		} else {
			try {
				// Overwrites any replyTo the caller set.
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				Logger.info(LogTags.TAG, "BaseActivity/sendMessageToService exeption while sending message", e);
			}
		}
	}

	protected void bindToService() {
		// BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
		// onServiceConnected, and sends made before then are dropped.
		bindService(this.serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	protected void handleServiceMessage(Message msg) {

	}

	protected void dispatchMessage(Message msg) {
		if (LogTags.isDataMessage(msg.what)) {
			this.handleServiceMessage(msg);
		} else {
			// Subclasses handle non-data codes by overriding this and calling super first.
			switch (msg.what) {
				default:

			}
		}
	}

	protected final boolean isBound() {
		return this.serviceMessenger != null;
	}

	protected void exit() {
		if (this.isBound()) {
			// If this reports no stop, the activity unbinds, which sends 100, and asks again; a
			// service bound with BIND_AUTO_CREATE stays alive while bindings remain.
			boolean stopped = stopService(serviceIntent);

			if (!stopped) {
				unbindFromService();
				stopService(serviceIntent);
			}
		}

		finish();
	}

	public final BradazoApp getApp() {
		return app;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("BaseActivity/onCreate activity " + this.getClass().getSimpleName());

		this.app = (BradazoApp) this.getApplicationContext();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Must exist before bindToService and exit use it.
		this.serviceIntent = new Intent(this, CarService.class);

		// bind to service
		bindToService();

		super.setContentView(R.layout.base);

		// Runs after super.setContentView, so the overrides below work only once onCreate has
		// reached this line.
		contentLayout = (LinearLayout) findViewById(R.id.baseContent);
	}

	protected void onDestroy() {
		super.onDestroy();
		this.unbindFromService();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	public void onResume() {
		super.onResume();
	}

	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// Set before the send so isBound is true; the greeting is 101.
		serviceMessenger = new Messenger(iBinder);
		Message msg = Message.obtain(null, 101);
		msg.replyTo = replyMessenger;
		this.sendMessageToService(msg);
		Logger.info(LogTags.TAG, "BaseActivity/onServiceConnected in " + this.getClass().getSimpleName());
	}

	public void onServiceDisconnected(ComponentName componentName) {
		// Called when the service's process dies; isBound becomes false.
		serviceMessenger = null;
		Logger.info(LogTags.TAG, "BaseActivity/onServiceDisconnected in " + this.getClass().getSimpleName());
	}

	/**
	 * Subclass layouts are inflated into contentLayout instead of replacing the base layout.
	 */
	public void setContentView(int contentViewLayoutResId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(contentViewLayoutResId, null);
		setContent(contentView);
	}

	public void setContentView(View contentView) {
		setContent(contentView);
	}

	public void setContentView(View contentView, ViewGroup.LayoutParams contentViewLayoutParams) {
		// The given layout params are ignored; setContent always uses MATCH_PARENT.
		setContentView(contentView);
	}
}
