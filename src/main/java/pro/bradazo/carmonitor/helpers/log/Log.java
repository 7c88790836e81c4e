/*
 * Wraps android.util.Log so that, once the app has signalled its start, every tagged message also
 * goes to rotating text files in the app's logs folder, and gathers those files for support
 * requests. Writes go through an Observable that locks Log.class, filling log_1.txt up to
 * log_5.txt, each rolled over at about 350000 bytes, before older content is shifted out. A local
 * broadcast receiver opens the first file on app start and deletes temporary files on a clear-logs
 * event. The sending methods merge the numbered logs into one stamped file, add a Realm export,
 * and hand them to ZendeskHelper or a mail chooser, under a one-minute limit and an hourly limit
 * per problem type.
 */
package pro.bradazo.carmonitor.helpers.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.widget.Toast;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.results.GetProfileInfoResult;
import pro.bradazo.carmonitor.api.zendesk.ZendeskHelper;
import pro.bradazo.carmonitor.connection.rx.subscribers.EmptySubscriber;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.models.AutoInfo;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.obd.Protocol;
import pro.bradazo.carmonitor.zendesk.Ticket;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public final class Log {
  /**
   * Return values of the level methods; these match the android.util.Log priority numbers, which
   * run from VERBOSE 2 to ASSERT 7.
   */
  public static final int ASSERT = 7;
  public static final int ERROR = 6;
  public static final int WARN = 5;
  private static final int INFO = 4;
  private static final String TAG = Log.class.getSimpleName();
  private static final int VERBOSE = 2;
  private static final int DEBUG = 3;
  /**
   * Used only as a byte budget: multiplied by 35 it gives the 350000-byte size at which the
   * current file is rolled over.
   */
  private static final int MAX_LINE_PER_CATEGORY = 10000;
  /**
   * Highest numbered log file; once log_5.txt is full, content shifts down instead of a log_6.txt
   * being opened.
   */
  private static final int MAX_LOG_FILES_COUNT = 5;
  /**
   * File that writes append to; null until app start or the first write, and reset to null by
   * clearLogs so the next write reopens log_<logFileNumber>.txt.
   */
  private static File logFile = null;
  private static BroadcastReceiver receiver = null;
  private static IntentFilter filter = null;
  /**
   * Non-zero once the app has started; the tagged level methods write to file only while it is
   * set.
   */
  private static long appStart = 0;
  /**
   * Number of the file being written, from 1 up to MAX_LOG_FILES_COUNT.
   */
  private static int logFileNumber = 1;
  /**
   * Time of the last attempt through the private sendLogsToZendesk; it drives the one-minute limit
   * and is reset to 0 when a send fails.
   */
  private static long lastTimeLogsToZendeskSend = 0;
  /**
   * When each problem type was last sent; a missing entry counts as 0, so the first report of a
   * type is never held back.
   */
  private static Map<ProblemType, Long> problemTypeLastSendTime = new HashMap<>();

  /**
   * The APP.START event this receiver listens for is what opens the first file and sets appStart,
   * so file logging depends on this being registered first.
   */
  public static void registerEventReceiver(Context context) {
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        File logsRootDir = BradazoApp.getBradazoFolder("logs");
        // The receiver's own context parameter shadows the outer one, so State is looked up with
        // the context the broadcast delivers.
        switch (intent.getAction()) {
          case "pro.bradazo.carmonitor.BROADCAST_EVENT.APP.START": {
            // An already open file is kept, so a repeated start event does not switch back to
            // log_<logFileNumber>.txt.
            if (logFile == null) {
              logFile = new File(logsRootDir, "log_" + logFileNumber + ".txt");
              if (!logFile.exists()) {
                try {
                  logFile.createNewFile();
                } catch (IOException e) {
                  android.util.Log.e(Constants.TAG, "Log:eventReceiver() - error while " +
                          "creating logFile");
                  e.printStackTrace();
                }
              }
            }
            // Setting appStart here turns on file output for v, d, i and e.
            appStart = System.currentTimeMillis();
            break;
          }
          case "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.START": {
            // Only logs an error when State already reports 3 at the start event; nothing else is
            // changed.
            if (State.getInstance(context).getState() == 3) {
              Log.e(Constants.TAG, "Log:onReceive() - trip already started");
            }
            break;
          }
          case "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END": {
            if (State.getInstance(context).getState() == 4) {
              Log.e(Constants.TAG, "Log:onReceive() - trip already finished");
            }
            break;
          }
          // Sent by the private sendLogsToZendesk and by sendLogsUsingMail once their log files
          // have been gathered.
          case "pro.bradazo.carmonitor.BROADCAST_EVENT.APP.CLEAR_LOGS": {
            clearLogs();
            break;
          }
        }
      }
    };

    filter = new IntentFilter();
    filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.APP.START");
    filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.APP.CLEAR_LOGS");
    filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.START");
    filter.addAction("pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END");

    // Local broadcasts only reach receivers inside this process.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
  }

  /**
   * Synchronized on Log.class, the same lock the file writer and getLogFiles hold, so no write
   * lands in a file while it is being deleted.
   */
  private static synchronized void clearLogs() {
    File logsDir = BradazoApp.getBradazoFolder("logs");
    // Selects temp, trip and log_ files but spares the five numbered logs and the merged log_[...]
    // files, so log history and a merged file still awaiting upload survive; for example log_0.txt
    // and a trip file are deleted while log_3.txt is kept.
    File[] logFiles = logsDir.listFiles((dir, filename) ->
            (filename.contains("temp") ||
                    filename.contains("log_") ||
                    filename.contains("trip")) &&
                    !filename.contains("log_" + "1" + ".txt") &&
                    !filename.contains("log_" + "2" + ".txt") &&
                    !filename.contains("log_" + "3" + ".txt") &&
                    !filename.contains("log_" + "4" + ".txt") &&
                    !filename.contains("log_" + "5" + ".txt") &&
                    !filename.contains("log_" + "[")
    );
    for (File log : logFiles) {
      log.delete();
    }
    // Writing restarts at log_1.txt, which was kept, so new lines are appended to it.
    logFileNumber = 1;
    logFile = null;
  }

  /**
   * Deferred, so loading the cached AutoInfo and any network fetch happen only on subscription and
   * on a new thread. With an AutoInfo the result is its short description, a blank line, then the
   * message; a null extraMessage becomes an empty string, which is emitted alone when there is no
   * AutoInfo.
   */
  public static Observable<String> getProfileInfoAsStringObservable(String extraMessage) {
    return Observable.defer(() -> {
      AutoInfo autoInfo = BradazoApp.getConfig().loadAutoInfo();
      if (autoInfo == null) {
        // Blocking REST call, made on the new thread the observable is subscribed on.
        GetProfileInfoResult getProfileInfoResult
                = RestClient.getInstance().getProfileInfo();
        autoInfo = getProfileInfoResult.getAutoInfo();
      }
      String message = extraMessage == null ? "" : extraMessage;
      return Observable.just((autoInfo != null) ?
              autoInfo.getShortDescription() + "\n\n" + message :
              message);
    }).subscribeOn(Schedulers.newThread());
  }

  /**
   * Limits each problem type to one report per hour unless ignoreTimeRestrictions is set; within
   * that hour nothing is sent, though the success toast is still shown when showToasts is true.
   * NOT_DETECT_PROTOCOL reports first prepend the car profile description, while other types send
   * the user message as is.
   */
  public static void sendLogsWithProblem(Context context, String customEmail,
                                         ProblemType problemType, String userMessage,
                                         boolean showToasts, boolean ignoreTimeRestrictions) {
    final Context appContext = context.getApplicationContext();
    Long lastSendTime = problemTypeLastSendTime.get(problemType);
    if (lastSendTime == null) {
      lastSendTime = 0l;
    }
    // 60 * 60 * 1_000 ms is one hour; for example a second report 20 minutes later gives 1,200,000
    // < 3,600,000 and is skipped.
    long timeFromLastSending = System.currentTimeMillis() - lastSendTime;
    if (timeFromLastSending < 60 * 60 * 1_000 && !ignoreTimeRestrictions) {
      if (showToasts) {
        Toast.makeText(context,
                problemType.needLogs ? R.string.logsSendingSuccess : R.string.messageSendingSuccess,
                Toast.LENGTH_SHORT).show();
      }
    } else if (problemType == ProblemType.NOT_DETECT_PROTOCOL) {
      // Errors from the profile lookup end in the empty onError, so in that case no report is sent
      // and no toast shown.
      getProfileInfoAsStringObservable(userMessage).subscribe(new Subscriber<String>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(String s) {
          // The profile string arrives on a background thread; posting to the main looper lets
          // sendLogsWithProblemFull show its toasts there.
          new Handler(Looper.getMainLooper()).post(() ->
                  sendLogsWithProblemFull(appContext, customEmail, problemType, s, showToasts));
        }
      });
    } else {
      sendLogsWithProblemFull(context, customEmail, problemType, userMessage, showToasts);
    }
  }

  /**
   * Always bypasses the one-minute limit and attaches logs only when the problem type's needLogs
   * is set; the subject becomes, for example, "Logs for 2.88 [NOT_DETECT_PROTOCOL]", or "2.88
   * [NOT_DETECT_PROTOCOL]" without logs.
   */
  private static void sendLogsWithProblemFull(Context context, String customEmail,
                                              ProblemType problemType, @NonNull String extraInfo,
                                              boolean showToasts) {
    sendLogsToZendesk(context, customEmail,
            "[" + problemType.name() + "]",
            "Problem type: " + problemType.name() + "\n" +
                    extraInfo,
            showToasts, true, problemType.needLogs);
    // Stamped once the send is started, not when it succeeds, so a failed upload still holds back
    // the same type for an hour.
    problemTypeLastSendTime.put(problemType, System.currentTimeMillis());
  }

  /**
   * Silent send with logs, subject to the one-minute limit.
   */
  public static void sendLogsToZendesk(Context context) {
    sendLogsToZendesk(context, null, null, null, false, false);
  }

  /**
   * Same as sendLogsToZendesk(Context) but with toasts shown.
   */
  public static void sendLogs(Context context) {
    sendLogsToZendesk(context, null, null, null, true, false);
  }

  /**
   * Attaches the log files as well; toasts are on and the one-minute limit applies.
   */
  public static void sendMessageToSupport(Context context, String subject, String messageToSupport) {
    sendLogsToZendesk(context, null, subject, messageToSupport, true, false);
  }

  /**
   * Skips the one-minute limit and attaches no files.
   */
  public static void sendMessageWithoutLogs(Context context, String subject,
                                            String messageToSupport, boolean showToasts) {
    sendLogsToZendesk(context, null, subject, messageToSupport, showToasts, true, false);
  }

  /**
   * Returns false only when the one-minute limit rejected the call.
   */
  public static boolean sendLogsToZendesk(Context context, String customEmail,
                                          String subject, String messageToSupport,
                                          boolean showToasts, boolean ignoreTimeRestriction) {
    return sendLogsToZendesk(context, customEmail, subject, messageToSupport,
            showToasts, ignoreTimeRestriction, true);
  }

  /**
   * Sends to a ticket for customEmail, optionally adding the profile description, the user's email
   * and log files. The returned CompositeSubscription holds both the outer chain and the inner
   * upload subscription, so unsubscribing it cancels whichever is running.
   */
  public static Subscription sendLogsToZendeskCustomTicket(Context context,
                                                           String subject, String message, String customEmail,
                                                           boolean pinUserEmail, boolean pinAutoInfo, boolean attachLogs,
                                                           boolean reopenTicket, Subscriber<Ticket> subscriber) {
    CompositeSubscription compositeSubscription = new CompositeSubscription();
    Observable<String> emailObservable = ZendeskHelper.getInstance(context)
            .getEmailObservable(pinUserEmail ? null : "without email");
    Subscription outerSubscription =
            (pinAutoInfo ? getProfileInfoAsStringObservable(message) : Observable.just(message))
                    .zipWith(emailObservable, (o, o1) -> new Pair<>((String) o, (String) o1))
                    .map(p -> {
                      // If the caller unsubscribed while the profile or email were loading, no
                      // ticket is created and null is emitted.
                      if (compositeSubscription.isUnsubscribed()) {
                        return null;
                      }
                      String messageWithAutoInfo = p.first;
                      String userEmail = p.second;
                      return ZendeskHelper.getInstance(context)
                              .attachFilesToCustomTicket(context,
                                      attachLogs ? getLogFiles(context) : null,
                                      customEmail,
                                      customEmail,
                                      subject,
                                      "From: " + userEmail + "\n" +
                                              "phone: " + BradazoApp.getConfig().loadPhoneNumber() +
                                              "\n" + messageWithAutoInfo,
                                      reopenTicket, subscriber);
                    })
                    .subscribe(new EmptySubscriber<Subscription>(false) {
                      @Override
                      public void onNext(Subscription subscription) {
                        // Holding the upload subscription lets the outer composite cancel the
                        // upload too.
                        compositeSubscription.add(subscription);
                      }
                    });
    compositeSubscription.add(outerSubscription);
    return compositeSubscription;
  }

  /**
   * Variant that always includes the profile description and asks for the user's email, and leaves
   * out the phone line.
   */
  public static Subscription sendLogsToZendeskCustomTicket(Context context,
                                                           String subject, String message, String customEmail,
                                                           boolean attachLogs,
                                                           boolean reopenTicket, Subscriber<Ticket> subscriber) {
    CompositeSubscription compositeSubscription = new CompositeSubscription();
    Observable<String> emailObservable = ZendeskHelper.getInstance(context)
            .getEmailObservable(null);
    Subscription outerSubscription =
            getProfileInfoAsStringObservable(message)
                    .zipWith(emailObservable, (o, o1) -> new Pair<>((String) o, (String) o1))
                    .map(p -> {
                      if (compositeSubscription.isUnsubscribed()) {
                        return null;
                      }
                      String messageWithAutoInfo = p.first;
                      String userEmail = p.second;
                      return ZendeskHelper.getInstance(context)
                              .attachFilesToCustomTicket(context,
                                      attachLogs ? getLogFiles(context) : null,
                                      customEmail,
                                      customEmail,
                                      subject,
                                      "From: " + userEmail + "\n" +
                                              messageWithAutoInfo,
                                      reopenTicket, subscriber);
                    })
                    .subscribe(new EmptySubscriber<Subscription>(false) {
                      @Override
                      public void onNext(Subscription subscription) {
                        compositeSubscription.add(subscription);
                      }
                    });
    compositeSubscription.add(outerSubscription);
    return compositeSubscription;
  }

  /**
   * Unless ignoreTimeRestriction is set, returns false when another send started under a minute
   * ago. Otherwise the timestamp is set before the upload starts, so a call right after is
   * rejected, and the subscriber clears it on failure so the user can retry at once.
   */
  private static boolean sendLogsToZendesk(Context context, String customEmail,
                                           String subject, String messageToSupport,
                                           boolean showToasts, boolean ignoreTimeRestriction,
                                           boolean attachLogs) {
    final Context appContext = context.getApplicationContext();
    Log.d(Constants.TAG, Log.TAG + ":sendLogsToZendesk()");
    String profileId = BradazoApp.getConfig().loadProfileId();
    // A missing profile id is only logged; the send goes on and the message text shows "unknown".
    if (profileId == null || profileId.isEmpty()) {
      Log.e(Constants.TAG, Log.TAG + "sendLogsToZendesk(), bad token");
    }
    if (!ignoreTimeRestriction &&
            System.currentTimeMillis() - lastTimeLogsToZendeskSend < 60 * 1_000) {
      Log.d(Constants.TAG, Log.TAG + ":sendLogsToZendesk(), fail, recently sent");
      if (showToasts) {
        Toast.makeText(appContext, R.string.logsSentRecently, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    // Turning null into an empty string keeps the body from reading "null".
    if (messageToSupport == null || messageToSupport.isEmpty()) {
      messageToSupport = "";
    }
    // Reports the outcome only as toasts; the ticket passed to onNext is ignored.
    Subscriber<Ticket> subscriber = new Subscriber<Ticket>() {
      @Override
      public void onCompleted() {
        if (showToasts) {
          Toast.makeText(appContext,
                  attachLogs ? R.string.logsSendingSuccess : R.string.messageSendingSuccess,
                  Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onError(Throwable e) {
        if (showToasts) {
          Toast.makeText(appContext,
                  attachLogs ? R.string.logsSendingFail : R.string.messageSendingFail,
                  Toast.LENGTH_SHORT).show();
        }
        // Clearing the stamp lifts the one-minute limit after a failure.
        lastTimeLogsToZendeskSend = 0;
      }

      @Override
      public void onNext(Ticket ticket) {

      }
    };

    if (showToasts) {
      Toast.makeText(appContext, R.string.logsSendingStarted, Toast.LENGTH_SHORT).show();
    }

    lastTimeLogsToZendeskSend = System.currentTimeMillis();
    final String message = messageToSupport;

    // Example: subject "Help" with logs gives "Logs for 2.88 Help".
    subject = getLogsMessageSubject(subject, attachLogs);
    // Without a custom email the files go to the user's last or a new ticket; with one, to a
    // ticket for that address with reopening enabled.
    if (customEmail == null) {
      ZendeskHelper.getInstance(appContext)
              .attachFilesToLastOrNewTicket(appContext,
                      attachLogs ? getLogFiles(context) : null,
                      subject,
                      "Subject: " + subject + "\n" +
                              "phone: " + BradazoApp.getConfig().loadPhoneNumber() + "\n\n" +
                              getLogsMessageText(message),
                      subscriber);

    } else {
      ZendeskHelper.getInstance(context).attachFilesToCustomTicket(appContext,
              attachLogs ? getLogFiles(context) : null,
              customEmail,
              customEmail,
              subject,
              "Subject: " + subject + "\n" +
                      "phone: " + BradazoApp.getConfig().loadPhoneNumber() + "\n\n"
                      + getLogsMessageText(message),
              true, subscriber);
    }
    // Runs after getLogFiles has built the merged file, which clearLogs spares, so the attachment
    // is still on disk.
    Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.APP.CLEAR_LOGS");
    return true;
  }

  @NonNull
  private static String getLogsMessageSubject(String subject, boolean includeLogs) {
    return (includeLogs ? "Logs for " : "")
            + "2.88"
            + ((subject != null) ? " " + subject : "");
  }

  @NonNull
  private static String getNonNullAndNonEmptyProfileId() {
    String profileId = BradazoApp.getConfig().loadProfileId();
    if (profileId == null || profileId.isEmpty()) {
      profileId = "unknown";
    }
    return profileId;
  }

  /**
   * Builds a header with version code 276, version name 2.88, the profile id and the time as
   * day-month__hour-minute-second, then a blank line, the message and a newline.
   */
  private static String getLogsMessageText(String message) {
    String nowStr = new SimpleDateFormat("dd-MM__HH-mm-ss", Locale.ROOT).format(new Date());
    return String.format(Locale.getDefault(), "Version code: %d-%s, profile: %s, date: %s\n\n%s\n",
            276,
            "2.88",
            getNonNullAndNonEmptyProfileId(),
            nowStr, message);
  }

  /**
   * Opens a chooser for apps that handle ACTION_SEND_MULTIPLE, with all log files attached as file
   * URIs. The clear-logs event goes out before the chooser appears, and it spares the merged file
   * the URIs point to.
   */
  public static void sendLogsUsingMail(Context context, String subject, String message) {
    String versionName = "2.88";

    ArrayList<Uri> uris = getLogFilesUris(context, versionName);

    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    emailIntent.setType("text/plain");

    String to[] = {"support@mail.example"};
    emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getLogsMessageSubject(subject, true));
    if (message == null || message.isEmpty()) {
      message = "";
    }
    emailIntent.putExtra(Intent.EXTRA_TEXT, getLogsMessageText(message));
    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.APP.CLEAR_LOGS");
    context.startActivity(Intent.createChooser(emailIntent,
            context.getResources().getString(R.string.writeToTheSupportMessage)));
  }

  /**
   * Header for the merged file: device and protocol names fall back to "unknown", followed by a
   * divider line.
   */
  private static void writeExtraInfo(BufferedWriter writer) throws IOException {
    Protocol protocol = BradazoApp.getConfig().loadProtocol();
    String protocolName = protocol == null ? "unknown" : protocol.getName();
    String deviceName = BradazoApp.getConfig().loadCurrentDeviceName();
    if (deviceName == null || deviceName.isEmpty()) {
      deviceName = "unknown";
    }
    boolean allProtocolsPassed = BradazoApp.getConfig().checkAllProtocolsPassed();

    writer.write("Device: " + deviceName + "\n");
    writer.write("Protocol: " + protocolName + "\n");
    writer.write("All protocols were checked: " + allProtocolsPassed + "\n");
    writer.write("========\n");
  }

  /**
   * Synchronized on Log.class so no write or clear runs during the merge. Builds one new merged
   * file from the extra-info header plus every log_ file copied line by line, then adds unfinished
   * trip records ending in tmp.txt and a copy of the trips Realm; a file that fails to read is
   * skipped and the merge goes on.
   */
  public static synchronized List<File> getLogFiles(Context context) {
    List<File> resultFiles = new ArrayList<>();
    // Old merged files must go before listing, since their log_[ names also match the log_ filter
    // and would be merged into the new file.
    deleteAllOldMergedLogs();
    File logsDir = BradazoApp.getBradazoFolder("logs");
    if (logsDir != null) {
      File[] logFiles = logsDir.listFiles(
              (dir, filename) -> filename.contains("log_")
      );

      // Created after the listing, so the new merged file is not among its own inputs.
      File mergedLogsFile = createFileWithProfileId("2.88");

      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter(new FileWriter(mergedLogsFile, true));
        writeExtraInfo(writer);
        for (File logFile : logFiles) {
          BufferedReader reader = null;
          try {
            reader = new BufferedReader(new FileReader(logFile));
            String line;
            while ((line = reader.readLine()) != null) {
              writer.write(line);
              writer.newLine();
            }
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            closeCloseable(reader);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        closeCloseable(writer);
      }

      resultFiles.add(mergedLogsFile);
      File[] unfinishedTripRecords = logsDir.listFiles(
              (dir, filename) -> filename.contains("tmp.txt")
      );

      Collections.addAll(resultFiles, unfinishedTripRecords);
    }

    // The Realm instance is closed in finally whether or not the copy succeeds.
    Realm realm = RealmProvider.getTripsRealm(context);
    File realmFile = null;
    try {
      realmFile = new File(context.getExternalCacheDir(), "export.realm");
      // Any previous export is removed first so writeCopyTo writes a fresh copy.
      realmFile.delete();
      realm.writeCopyTo(realmFile);
    } catch (IOException e) {
      e.printStackTrace();
      realmFile = null;
    } finally {
      realm.close();
    }

    // A failed copy leaves realmFile null, and it is not attached.
    if (realmFile != null && realmFile.exists()) {
      resultFiles.add(realmFile);
    }

    return resultFiles;
  }

  private static ArrayList<Uri> getLogFilesUris(Context context, String versionName) {
    ArrayList<Uri> uris = new ArrayList<>();
    for (File logFile : getLogFiles(context)) {
      uris.add(Uri.fromFile(logFile));
    }
    return uris;
  }

  /**
   * Deletes every merged file, found by the log_[ prefix its name begins with.
   */
  private static void deleteAllOldMergedLogs() {
    File logsDir = BradazoApp.getBradazoFolder("logs");
    if (logsDir == null) {
      return;
    }
    File[] oldMergedLogFiles = logsDir.listFiles(
            (dir, filename) -> filename.contains("log_" + "[")
    );
    for (File file : oldMergedLogFiles) {
      file.delete();
    }
  }

  /**
   * Name example with profile id "unknown": log_[v276-2.88]_[punknown]_[<time>].txt, where the
   * time uses the day-month__hour-minute-second pattern.
   */
  private static File createFileWithProfileId(String versionName) {
    File logsRootDir = BradazoApp.getBradazoFolder("logs");
    String nowStr = new SimpleDateFormat("dd-MM__HH-mm-ss", Locale.ROOT).format(new Date());
    String name = String.format(Locale.ENGLISH, "%sv%d-%s]_[p%s]_[%s].txt",
            "log_[",
            276,
            versionName,
            getNonNullAndNonEmptyProfileId(),
            nowStr);
    File logFile = new File(logsRootDir, name);
    if (!logFile.exists()) {
      try {
        logFile.createNewFile();
      } catch (IOException e) {
        android.util.Log.e(Constants.TAG, "Log:eventReceiver() - error while " +
                "creating logFile");
        e.printStackTrace();
      }
    }
    return logFile;
  }

  /**
   * Drops the receiver reference so a later register starts fresh; repeated calls only clear the
   * filter.
   */
  public static void unregisterEventReceiver(Context context) {
    if (receiver != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
      receiver = null;
    }
    filter = null;
  }

  /**
   * A FileWriter opened without append truncates the file to zero bytes; a null file is ignored.
   */
  private static void clearFile(File file) {
    BufferedWriter writer = null;
    if (file != null) {
      try {
        writer = new BufferedWriter(new FileWriter(file));
        writer.write("");
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        closeCloseable(writer);
      }
    }
  }

  /**
   * Fire-and-forget: the write runs on the io scheduler and errors are only printed.
   */
  private static void writeToFile(String tag, String message) {
    writeToFile(tag, message, null).subscribeOn(Schedulers.io()).subscribe(
            s -> {

            }, Throwable::printStackTrace
    );
  }

  /**
   * Appends the line and, when a throwable is given, its full stack trace on the following lines;
   * each call opens and closes the file.
   */
  private static void writeToFile(File file, String message, Throwable e) {
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(file, true));
      writer.write(message);
      writer.newLine();
      if (e != null) {
        writer.write(android.util.Log.getStackTraceString(e));
        writer.newLine();
      }
    } catch (IOException err) {
      err.printStackTrace();
    } finally {
      closeCloseable(writer);
    }
  }

  private static String getTimePrefix() {
    return new SimpleDateFormat("dd-MM__HH-mm-ss", Locale.ROOT).format(new Date());
  }

  /**
   * Lazy, so nothing happens until subscription. The body locks Log.class so rotation, writes,
   * clearLogs and getLogFiles never overlap. The size check runs before writing, so a file can
   * pass the limit by one message.
   */
  private static Observable<Void> writeToFile(String tag, String message, Throwable throwable) {
    return Observable.create(subscriber -> {
      synchronized (Log.class) {
      try {
        String prefix = getTimePrefix();
        // Covers writes that arrive before the APP.START event or after clearLogs.
        if (logFile == null) {
          logFile = createFileByNumber(logFileNumber);
        }
        // 35 * 10000 = 350000 bytes; for example a 350001-byte log_2.txt moves writing on to
        // log_3.txt.
        if (logFile.length() > MAX_LINE_PER_CATEGORY * 35) {
          if (logFileNumber == MAX_LOG_FILES_COUNT) {
            // log_0.txt is a scratch slot that receives log_1.txt's content and is deleted
            // afterwards, which drops the oldest file.
            File tempFile = createFileByNumber(0);
            File logsRootDir = BradazoApp.getBradazoFolder("logs");

            // Shift every log file one number down, freeing the last one
            for (int i = 0; i < MAX_LOG_FILES_COUNT; i++) {
              int j = i + 1;
              // For i = 0 this copies log_1 into log_0; for i = 4 it copies log_5 into log_4 and
              // empties log_5, which stays the current file.
              File currentFile = new File(logsRootDir, "log_" + i + ".txt");
              File nextFile = new File(logsRootDir, "log_" + j + ".txt");
              copyFile(nextFile, currentFile);
              clearFile(nextFile);
            }
            tempFile.delete();
            // logFile here is log_5.txt, already emptied by the loop, and new lines are written
            // into it.
            clearFile(logFile);
          } else {
            logFileNumber++;
            logFile = createFileByNumber(logFileNumber);
          }
        }
        // Line format: tag, the time in brackets, then ": - " and the message.
        String message1 = tag + "[" + prefix + "]: - " + message;
        writeToFile(logFile, message1, throwable);
        subscriber.onNext(null);
        subscriber.onCompleted();
      } catch (Exception e1) {
        subscriber.onError(e1);
      }
      }
    });
  }

  /**
   * The input is opened before the output, so a missing source leaves the destination untouched;
   * transferTo copies the whole source.
   */
  private static void copyFile(File src, File dst) {
    FileInputStream inStream = null;
    FileOutputStream outStream = null;
    try {
      inStream = new FileInputStream(src);
      outStream = new FileOutputStream(dst);
      FileChannel inChannel = inStream.getChannel();
      FileChannel outChannel = outStream.getChannel();
      inChannel.transferTo(0, inChannel.size(), outChannel);
    } catch (IOException err) {
      err.printStackTrace();
    } finally {
      closeCloseable(inStream);
      closeCloseable(outStream);
    }
  }

  /**
   * Returns log_<number>.txt, creating it empty when absent; an existing file is reused and
   * appended to by later writes.
   */
  private static File createFileByNumber(int number) {
    File logsRootDir = BradazoApp.getBradazoFolder("logs");
    File logFile = new File(logsRootDir, "log_" + number + ".txt");
    if (!logFile.exists()) {
      try {
        logFile.createNewFile();
      } catch (IOException e) {
        android.util.Log.e(Constants.TAG, "Log:eventReceiver() - error while " +
                "creating logFile");
        e.printStackTrace();
      }
    }
    return logFile;
  }

  /**
   * Counts lines by reading to the end; returns -1 when reading fails.
   */
  private static int getNumberOfLinesByFileName(File file) {
    LineNumberReader lineNumberReader = null;
    try {
      lineNumberReader = new LineNumberReader(new FileReader(file));
      int lineNumber = 0;
      while (lineNumberReader.readLine() != null) {
        lineNumber++;
      }
      return lineNumber;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ArrayIndexOutOfBoundsException e) {
      e(TAG, e.getMessage());
    } finally {
      closeCloseable(lineNumberReader);
    }
    return -1;
  }

  /**
   * Close failures are printed, not thrown, so finally blocks can call it on every stream.
   */
  private static void closeCloseable(Closeable file) {
    if (file != null) {
      try {
        file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Always logs to logcat, then to file only once appStart is set.
   */
  public static int v(String tag, String msg) {
    android.util.Log.v(tag, msg);
    if (appStart != 0) {
      writeToFile(tag, msg);
    }
    return VERBOSE;
  }

  /**
   * A null message is skipped entirely.
   */
  public static int d(String tag, String msg) {
    if (msg != null) {
      android.util.Log.d(tag, msg);
      if (appStart != 0) {
        writeToFile(tag, msg);
      }
    }
    return DEBUG;
  }

  /**
   * Logcat only, under Constants.TAG; never written to file.
   */
  public static int d(String msg) {
    if (msg != null) {
      android.util.Log.d(Constants.TAG, msg);
    }
    return DEBUG;
  }

  public static int i(String tag, String msg) {
    if (msg != null) {
      android.util.Log.i(tag, msg);
      if (appStart != 0) {
        writeToFile(tag, msg);
      }
    }
    return INFO;
  }

  public static int e(String tag, String msg) {
    if (msg != null) {
      android.util.Log.e(tag, msg);
      if (appStart != 0) {
        writeToFile(tag, msg);
      }
    }
    return ERROR;
  }

  /**
   * Logcat only; nothing is logged unless both msg and throwable are non-null.
   */
  public static int d(String tag, String msg, Throwable throwable) {
    if (msg != null && throwable != null) {
      android.util.Log.d(tag, msg, throwable);
    }
    return DEBUG;
  }

  /**
   * Writes the message and stack trace to file on the io scheduler once appStart is set; both
   * arguments must be non-null or nothing is logged.
   */
  public static int e(String tag, String msg, Throwable throwable) {
    if (msg != null && throwable != null) {
      android.util.Log.e(tag, msg, throwable);
      if (appStart != 0) {
        writeToFile(tag, msg, throwable).subscribeOn(Schedulers.io()).subscribe(
                s -> {

                }, Throwable::printStackTrace
        );
      }
    }
    return ERROR;
  }

  public static int e(String msg) {
    if (msg != null) {
      android.util.Log.e(Constants.TAG, msg);
    }
    return ERROR;
  }

  /**
   * Builds log_<category in lower case>_<number>, without an extension.
   */
  private static File getCategorizedLogFile(LogCategory logCategory, int number) {
    File logsRootDir = BradazoApp.getBradazoFolder("logs");
    return new File(logsRootDir, "log_" + logCategory.name().toLowerCase() + "_" + number);
  }

  private static void deleteLRUCategoryLogFile(LogCategory logCategory) {
  }

  public static void logCategory(LogCategory category, String tag, String msg) {
  }

  public static void logObd(@NonNull String request, @NonNull String response) {
  }

  public static void logProtocol(@NonNull String name,
                                 @NonNull String msg, Throwable e) {
  }

  public static void logProtocol(@NonNull String name, @NonNull String msg) {
  }

  /**
   * Unlike the level methods, the file write is not gated by appStart; it runs asynchronously on
   * the io scheduler.
   */
  public static int writeUncaughtException(Throwable throwable) {
    if (throwable != null) {
      String tag = Constants.TAG;
      String message = "APPLICATION HAS STOPPED";
      android.util.Log.e(tag, message, throwable);
      writeToFile(tag, message, throwable).subscribeOn(Schedulers.io()).subscribe(
              s -> {

              }, Throwable::printStackTrace
      );
    }
    return ERROR;
  }

  /**
   * Lets callers switch file logging directly; 0 turns it off, as the level methods check appStart
   * != 0.
   */
  public static void setAppStart(long time) {
    appStart = time;
  }

  public static void logLocation(Trip currentTrip, Point point) {
  }
}
