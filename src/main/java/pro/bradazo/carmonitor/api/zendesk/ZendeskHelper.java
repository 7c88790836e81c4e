/*
 * Turns support messages, with optional log files, into comments on the support service's tickets,
 * going through a Retrofit ZendeskService whose calls are synchronous and are wrapped in deferred
 * RxJava observables. Each public entry point packs its input into NonDBMessageToZendesk objects
 * and passes them to getAttachFilesToLastOrNewTicketObservable. That method groups messages by
 * email, resolves or creates the user, picks that user's last open ticket or creates one, zips in
 * the upload token and posts each message as a comment. Messages that fail are written to a Realm
 * store through ZendeskDBHelper, and uploadZendeskMessagesFromRealm later drains that store and
 * resends them. attachFilesToLastOrNewTicket runs the stored messages first and only then sends
 * its own.
 */
package pro.bradazo.carmonitor.api.zendesk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Pair;

import com.squareup.okhttp.OkHttpClient;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.results.GetUserInfo;
import pro.bradazo.carmonitor.api.zendesk.dto.TicketDTO;
import pro.bradazo.carmonitor.api.zendesk.dto.UserDTO;
import pro.bradazo.carmonitor.api.zendesk.result.UploadResult;
import pro.bradazo.carmonitor.api.zendesk.result.UsersResult;
import pro.bradazo.carmonitor.connection.rx.subscribers.EmptySubscriber;
import pro.bradazo.carmonitor.db.DAO.DBZendeskMessage;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.ZendeskDBHelper;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.zendesk.Ticket;
import pro.bradazo.carmonitor.zendesk.User;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.mime.TypedFile;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

/**
 * Sends support messages and log files to Zendesk tickets.
 */
public class ZendeskHelper {
    private static final String TAG = ZendeskHelper.class.getSimpleName();
    /**
     * Lazily created singleton; getInstance fills it once and later calls return the same object.
     */
    private static ZendeskHelper instance;
    /**
     * Retrofit proxy built once in the constructor; its methods block the calling thread, so each
     * use below sits inside Observable.defer or an operator that runs on subscription.
     */
    private ZendeskService service;

    /**
     * Locks on the class so two threads cannot both build an instance. Only the first caller's
     * context is used, to read the credential strings; contexts passed later are ignored.
     */
    public static ZendeskHelper getInstance(Context context){
        synchronized (ZendeskHelper.class) {
            if (instance == null) {
                instance = new ZendeskHelper(context);
            }
        }
        return instance;
    }

    /**
     * Builds the HTTP stack shared by every call: OkHttp with long timeouts, an Authorization
     * header on each request and an error handler that logs failures.
     */
    private ZendeskHelper(Context context){
        final OkHttpClient okHttpClient = new OkHttpClient();
        // All three limits are five minutes and apply to every call, including file uploads, so a
        // slow request can hold its thread that long.
        okHttpClient.setReadTimeout(5, TimeUnit.MINUTES);
        okHttpClient.setWriteTimeout(5, TimeUnit.MINUTES);
        okHttpClient.setConnectTimeout(5, TimeUnit.MINUTES);

        final String zendeskMail = context.getString(R.string.zendeskMail);
        final String zendeskToken = context.getString(R.string.zendeskAPIToken);
        // The credential takes the form mail + "/token:" + token, which is then Base64-encoded for
        // HTTP Basic auth.
        final String credentials = zendeskMail + "/token:" + zendeskToken;
        // NO_WRAP keeps the encoded text on one line; the default Base64 flags add a line break,
        // which would corrupt the header value.
        final String authString = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        // The endpoint can be overridden with the system property zendesk.api.root; otherwise the
        // built-in root is used.
        final RestAdapter.Builder builder = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(System.getProperty("zendesk.api.root", "https://support.example/api/v2"))
                .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Added to every request made through the service, so no call site has to pass
                    // credentials.
                    request.addHeader("Authorization", authString);
                }
            })
                .setErrorHandler(new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        // Logs the error kind, the HTTP status and the body, each null-checked
                        // because network errors arrive without a response or body.
                        Log.e(Constants.TAG, TAG + ":errorHandler - kind=" + cause.getKind() + ", status="
                                + (cause.getResponse() != null ? cause.getResponse().getStatus() : null)
                                + ", body=" + (cause.getBody() != null ? cause.getBody().toString() : null));
                        // The original RetrofitError is returned unchanged, so the synchronous
                        // service call throws it and the surrounding observable reports it through
                        // onError.
                        return cause;
                    }
                });

        // All remote calls in this class go through this one proxy.
        service = builder.build().create(ZendeskService.class);
    }

    /**
     * Holds the lookup result for one email: the user (null when no account matched), that user's
     * tickets (empty when the user is null) and the email itself, kept so a missing user can later
     * be created with it.
     */
    static class UserTicketsResult{
        final User user;
        final List<Ticket> tickets;
        final String email;

        UserTicketsResult(User user, List<Ticket> tickets, String email) {
            this.user = user;
            this.tickets = tickets;
            this.email = email;
        }
    }

    /**
     * Looks up users by email when subscribed, keeps only the first user in the result
     * (firstOrDefault(null) turns an empty list into a null item) and then fetches that user's
     * tickets. It emits exactly one UserTicketsResult, or an error if a service call throws.
     */
    final Observable<UserTicketsResult> getUserTickets(final String email){
        return Observable.defer(new Func0<Observable<UsersResult>>() {
            @Override
            public Observable<UsersResult> call() {
                // Runs on the subscribing thread because of the defer, not when getUserTickets is
                // called.
                final UsersResult usersResult = service.getUsers(email);
                return Observable.just(usersResult);
            }
        })
                .map(new Func1<UsersResult, List<User>>() {
                    @Override
                    public List<User> call(UsersResult usersResult) {
                        return usersResult != null ? usersResult.getUsers() : null;
                    }
                })
                .flatMap(new Func1<List<User>, Observable<User>>() {
                    @Override
                    public Observable<User> call(List<User> users) {
                        return Observable.from(users);
                    }
                })
                .firstOrDefault(null)
                .map(new Func1<User, UserTicketsResult>() {
                    @Override
                    public UserTicketsResult call(User userDTO) {
                        if (userDTO == null){//creating of default null-user for next processing
                            return new UserTicketsResult(null, Collections.<Ticket>emptyList(), email);
                        }
                        // A second blocking call; it runs only for an existing user, and its
                        // ticket list keeps the order the service returned it in.
                        return new UserTicketsResult(userDTO, service.getTickets(userDTO.getId()).getTickets(), email);
                    }
                });
    }

    /**
     * Uploads one file as application/binary. With a null token the service starts a new upload;
     * with a token the file is added to that existing upload.
     */
    private Observable<UploadResult> uploadFile(final File file, @Nullable final String token){
        // The file name sent with the upload comes from this TypedFile, so the remote name matches
        // the local file name.
        final TypedFile attachment = new TypedFile("application/binary", file);
        final Observable<UploadResult> uploadObservable;
        // The two branches differ only in whether the token is passed to the service call.
        if (token == null) {
            uploadObservable = Observable.defer(new Func0<Observable<UploadResult>>() {
                @Override
                public Observable<UploadResult> call() {
                    return Observable.just(service.uploadFile(attachment, attachment.fileName()));
                }
            });
        }else {
            uploadObservable = Observable.defer(new Func0<Observable<UploadResult>>() {
                @Override
                public Observable<UploadResult> call() {
                    return Observable.just(service.uploadFile(attachment, attachment.fileName(), token));
                }
            });
        }

        return uploadObservable
                .onErrorReturn(new Func1<Throwable, UploadResult>() {
                    @Override
                    public UploadResult call(Throwable throwable) {
                        Log.e(Constants.TAG, TAG + ":uploadFile(): " + file.getName(), throwable);
                        // Any failure, network or HTTP, turns into a single null item instead of
                        // an error, so callers must check for null and the chain keeps running.
                        return null; //just saving current error and return null instead of the result
                    }
                });
    }

    /*it returns the latest result or null if no any files was found*/
    private Observable<UploadResult> uploadFiles(final List<File> files){
        // Precondition: files is not empty, since get(0) runs at once; the only caller checks for
        // null and empty first. The first file is uploaded without a token, which yields the token
        // the others join.
        final Observable<UploadResult> uploadObservable = uploadFile(files.get(0), null);
        if (files.size() <= 1){//only one file - no needs to chain files
            return uploadObservable;
        }

        return uploadObservable
                .flatMap(new Func1<UploadResult, Observable<UploadResult>>() {
                    @Override
                    public Observable<UploadResult> call(final UploadResult uploadResult) {
                        // If the first upload failed or returned no token, no later file is tried
                        // and the result is a single null.
                        if (uploadResult == null || uploadResult.getToken() == null){
                            return Observable.just(null);
                        }

                        // Each inner upload is synchronous, so the remaining files go one after
                        // another in list order, each under the first upload's token.
                        return Observable.from(files.subList(1, files.size())).flatMap(new Func1<File, Observable<UploadResult>>() {
                            @Override
                            public Observable<UploadResult> call(File file) {
                                return uploadFile(file, uploadResult.getToken());
                            }
                        })
                                .filter(new Func1<UploadResult, Boolean>() {
                                    @Override
                                    public Boolean call(UploadResult uploadResult) {
                                        // Failed follow-up uploads are dropped, so lastOrDefault
                                        // gives the last successful result or null if all of them
                                        // failed. Example: three files where the third fails give
                                        // the second file's result.
                                        return uploadResult != null;
                                    }
                                })
                                .lastOrDefault(null);
                    }
                });
    }

    private Ticket createDefaultLocalTicket(User user, String subject, String text){
        // The ticket is built only in memory with the user's id, the subject and fixed body text;
        // the map step below creates it remotely.
        return new Ticket(user.getId(), subject, text);
    }

    /**
     * Resolves the email for a message group. A non-null custom email is used as is; null means
     * the app user's own email, read from config or fetched from the server.
     */
    public Observable<String> getEmailObservable(final @Nullable String customEmail){
        if (customEmail == null){
            return Observable.defer(new Func0<Observable<String>>() {
                @Override
                public Observable<String> call() {
                    // The saved value is tried first so the network call runs only while nothing
                    // is stored.
                    String email = BradazoApp.getConfig().loadUserEmail();
                    if (email == null || email.isEmpty()) {
                        String userEmail;
                        // On success the fetched email is saved, so later calls skip the request.
                        // Any exception, including a failed request, falls back to a fixed
                        // address, so this observable never errors and always emits one value.
                        try {
                            GetUserInfo userInfo = RestClient.getInstance().getUserInfo();
                            email = userEmail = userInfo.getEmail();
                            BradazoApp.getConfig().saveUserEmail(userEmail);
                        }catch (Exception e){
                            //do not have email
                            email = "unknown@unknown.unk";// any string
                        }// otherwise it will be valid email

                    }

                    // Runs when subscribed, so the config read and any network call happen on the
                    // subscriber's thread.
                    return Observable.just(email);
                }
            });
        }else {
            // Custom emails are emitted right away with no lookup.
            return Observable.just(customEmail);
        }
    }

    /**
     * - gets userId and ticket for this user (can be empty list of tickets)
     * - for each message
     *      - check if there is not closes tickets
     *          + if yes - just add comment
     *          + if no - create ticket and add comment
     *  Note, in case no such user it will be created
     * @param context not null.
     * @param files for attach to the ticket, can be null
     * @param zendeskMessages single message in case custom parameters was not passed,
     *                        otherwise array of the messages sorted by timestamp with grouping by emails.
     *                        If there is no needs for uploading of logs then {@link NonDBMessageToZendesk#attachLogs} should be set to false
     *                        in {@link NonDBMessageToZendesk} class object.
     * @return single Ticket (the created or existing), or EmptyObservable if there is not messages for attaching.
     */
    private Observable<Ticket> getAttachFilesToLastOrNewTicketObservable(final Context context,
                                                                         final List<File> files,
                                                                         final List<NonDBMessageToZendesk> zendeskMessages,
                                                                         final boolean reopenTicket){
        // A null or empty list gives an empty observable, so subscribers get onCompleted with no
        // tickets.
        if (zendeskMessages == null || zendeskMessages.isEmpty()){
            return Observable.empty();
        }else {
            // Only the first message's subject is used, and only when a new ticket has to be
            // created; a message added to an existing ticket does not change its subject.
            final String subject = zendeskMessages.get(0).subject;

            final Observable<UploadResult> uploadObservable;
            if (files == null || files.size() == 0) {
                // A single null item keeps the later zip working when there is nothing to upload,
                // since zip needs one item from each source.
                uploadObservable = Observable.just(null);
            }else {
                // uploadFiles already turns upload failures into null; this also catches errors
                // raised before that, so a failed upload never stops the messages from being sent.
                // Being cold, this observable runs its uploads again for each email group that
                // zips with it.
                uploadObservable = uploadFiles(files).onErrorReturn(new Func1<Throwable, UploadResult>() {
                    @Override
                    public UploadResult call(Throwable throwable) {
                        return null;
                    }
                });
            }

            // Builds one ((ticket, message), uploadResult) item for every message that reached a
            // usable ticket; groups that failed are saved to the DB and left out.
            Observable<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>> ticketMessageUploadObservable =
                    Observable.from(zendeskMessages)
                    .groupBy(new Func1<NonDBMessageToZendesk, String>() {//grouping messages by emails
                        @Override
                        public String call(NonDBMessageToZendesk message) {
                            // Messages from attachFilesToLastOrNewTicket have a null email, so
                            // they share one group whose key getEmailObservable resolves to the
                            // app user's address.
                            return message.email;
                        }
                    })
                    .flatMap(new Func1<GroupedObservable<String, NonDBMessageToZendesk>, Observable<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>>>() {//group all observables for the current grouping key(email)
                        @Override
                        final public Observable<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>> call(final GroupedObservable<String, NonDBMessageToZendesk> go) {
                            // The group key is passed on, so a custom email is used as given and a
                            // null key is resolved.
                            final Observable<String> realEmailObservable = getEmailObservable(go.getKey());
                            // Moves the lookups and blocking service calls of this group onto the
                            // io scheduler.
                            return realEmailObservable.subscribeOn(Schedulers.io())
                                    .flatMap(new Func1<String, Observable<UserTicketsResult>>() {//can return "null"-user in case there is no such
                                        @Override
                                        public Observable<UserTicketsResult> call(String email) {
                                            return getUserTickets(email);
                                        }
                                    })
                                    .map(new Func1<UserTicketsResult, Ticket>() {//filter to get ticket for current transaction
                                        @Override
                                        public Ticket call(UserTicketsResult ticketsResult) {
                                            Ticket currentTicket = null;
                                            User user = ticketsResult.user;
                                            if (user != null){//user already exists - get the last not-closed or create a new one
                                                // Walks the list from the end, so the last ticket in
                                                // service order that is neither closed nor solved is
                                                // reused. Example: statuses [open, solved, pending]
                                                // pick the pending one.
                                                for (int i = ticketsResult.tickets.size() - 1; i >= 0; i--) {
                                                    final Ticket ticket = ticketsResult.tickets.get(i);
                                                    if (!"closed".equals(ticket.getStatus()) && !"solved".equals(ticket.getStatus())) {
                                                        currentTicket = ticket;
                                                        break;
                                                    }
                                                }

                                                // Every ticket being closed or solved, or the list
                                                // being empty, leads to a new local ticket.
                                                if (currentTicket == null) { //not exists any non-closed ticket - creating a new local one
                                                    currentTicket = createDefaultLocalTicket(user, subject, "Just created");
                                                }
                                            }else { //no such user - creating one, named by the email
                                                // The new user gets the email as both name and
                                                // address; createUser blocks, and if it throws, the
                                                // whole group goes to onErrorReturn below and its
                                                // messages are saved.
                                                String userName = ticketsResult.email;
                                                UserDTO userDTO = new UserDTO(new User(userName, ticketsResult.email));
                                                user = ZendeskHelper.this.service.createUser(userDTO).getUser();
                                                currentTicket = createDefaultLocalTicket(user, subject, "Just created");
                                            }
                                            return currentTicket;
                                        }
                                    })
                                    .map(new Func1<Ticket, Ticket>() {//creating the ticket remotely if it is only a local one
                                        @Override
                                        public Ticket call(Ticket ticket) {
                                            // A ticket with id -1 is sent to createTicket and
                                            // replaced by the ticket the service returns; any
                                            // other id is used as it is.
                                            if (ticket.getId() == -1L){
                                                TicketDTO ticketDTO = ZendeskHelper.this.service.createTicket(new TicketDTO(ticket));
                                                ticket = ticketDTO.getTicket();
                                            }
                                            return ticket;
                                        }
                                    })
                                    .flatMap(new Func1<Ticket, Observable<Pair<Ticket, UploadResult>>>() {//zip it with uploading
                                        @Override
                                        public Observable<Pair<Ticket, UploadResult>> call(Ticket ticket) {
                                            // Pairs the single ticket with the single upload
                                            // result; subscribing to uploadObservable here is what
                                            // starts the uploads for this group.
                                            return Observable.zip(
                                                    Observable.just(ticket),
                                                    uploadObservable, new Func2<Ticket, UploadResult, Pair<Ticket, UploadResult>>() {
                                                        @Override
                                                        public Pair<Ticket, UploadResult> call(Ticket ticket, UploadResult uploadResult) {
                                                            return new Pair<>(ticket, uploadResult);
                                                        }
                                                    })
                                                    ;
                                        }
                                    })
                                    .flatMap(new Func1<Pair<Ticket, UploadResult>, Observable<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>>>() {//changing struct to 3 results at now
                                        @Override
                                        public Observable<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>> call(final Pair<Ticket, UploadResult> ticketUploadResult) {
                                            // Replays the group's messages and tags each with the
                                            // same ticket and upload result, so a group of three
                                            // messages gives three items sharing one ticket.
                                            return go.map(new Func1<NonDBMessageToZendesk, Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>>() {
                                                @Override
                                                public Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult> call(NonDBMessageToZendesk message) {
                                                    return new Pair<>(new Pair<>(ticketUploadResult.first, message), ticketUploadResult.second);
                                                }
                                            });
                                        }
                                    })
                                    .onErrorReturn(new Func1<Throwable, Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>>() {
                                        @Override
                                        public Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult> call(Throwable throwable) {
                                            Log.d(TAG, "error while create TicketObs for " + go.getKey() + ", " + Thread.currentThread().getName(), throwable);
                                            // Collects the group's messages again so they can be
                                            // written to the DB as one batch. The null returned
                                            // afterwards is dropped by the filter below, so one
                                            // failing email group does not end the streams of the
                                            // others.
                                            List<NonDBMessageToZendesk> notSentMessages = go.toList().toBlocking().firstOrDefault(null);
                                            saveAllToDB(context, notSentMessages);
                                            return null;
                                        }
                                    })
                                    .filter(new Func1<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>, Boolean>() {
                                        @Override
                                        public Boolean call(Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult> pair) {
                                            return pair != null;
                                        }
                                    })
                                    ;
                        }
                    })
                    ;

            // Groups the items by their ticket object and flattens each group straight back into
            // the stream, so the same items come out.
            ticketMessageUploadObservable = ticketMessageUploadObservable.groupBy(
                    new Func1<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>, Ticket>() {
                        @Override
                        public Ticket call(@NonNull Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult> ticketMessageUpload) {
                            return ticketMessageUpload.first.first;
                        }
                    })
                    .flatMap(new Func1<GroupedObservable<Ticket, Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>>,
                                    Observable<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>>>() {
                        @Override
                        public Observable<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>> call(GroupedObservable<Ticket, Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>> ticketPairGroupedObservable) {
                            return ticketPairGroupedObservable;
                        }
                    });

            final Observable<Ticket> o = ticketMessageUploadObservable
                    .flatMap(new Func1<Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult>, Observable<Ticket>>() {
                                @Override
                                public Observable<Ticket> call(final Pair<Pair<Ticket, NonDBMessageToZendesk>, UploadResult> ticketMessageUpload) {
                                    // Unpacks the item: the ticket to comment on, the message text
                                    // and the shared upload result.
                                    final Ticket ticket = ticketMessageUpload.first.first;
                                    final NonDBMessageToZendesk message = ticketMessageUpload.first.second;
                                    final UploadResult uploadResult = ticketMessageUpload.second;

                                    final String token;
                                    // An upload token is attached only when an upload succeeded
                                    // and this message asked for logs; otherwise the comment has
                                    // no attachment.
                                    if (uploadResult != null && message.attachLogs) {
                                        token = uploadResult.getToken();
                                    } else {
                                        token = null;
                                    }

                                    // Each message becomes one ticket update; reopenTicket decides
                                    // whether the ticket is set back to open.
                                    return getCommentedTicketObservable(ticket, message.text, token, reopenTicket)
                                            .onErrorReturn(new Func1<Throwable, TicketDTO>() {
                                                @Override
                                                public TicketDTO call(Throwable throwable) {
                                                    Log.e(TAG, "error while updating the ticket");
                                                    // A failed update stores just this message in the
                                                    // DB, with attachLogs true only if it had a token,
                                                    // so a later resend can upload logs again.
                                                    DBZendeskMessage dbMessage = new DBZendeskMessage(message.subject, message.text, message.email, message.username, token != null);
                                                    ZendeskDBHelper.addZendeskMessageToDB(context, dbMessage);
                                                    return null;
                                                }
                                            })
                                            .map(new Func1<TicketDTO, Ticket>() {
                                                @Override
                                                public Ticket call(TicketDTO ticketDTO) {
                                                    return ticketDTO == null ? null : ticketDTO.getTicket();
                                                }
                                            })
                                            ;
                                }
                            })
                    ;


            // Updates that failed were mapped to null and are dropped here, so subscribers see
            // only tickets the service returned.
            return o.filter(new Func1<Ticket, Boolean>() {
                @Override
                public Boolean call(Ticket ticket) {
                    return ticket != null;
                }
            })
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * - gets userId and ticket for this user (can be empty list of tickets)
     * - for each message
     *      - check if there is not closes tickets
     *          + if yes - just add comment
     *          + if no - create ticket and add comment
     *  Note, in case there is not such a user it will be created
     * @param context used for storing not sent messages to DB
     * @param files the files for attaching to current zendesk ticket. Can be null if there is no needs to upload
     * @param subject subject of a newly created ticket
     * @param message text of the comment
     * @return subscription to the updated tickets
     */
    public Subscription attachFilesToLastOrNewTicket(final Context context,
                                                     List<File> files,
                                                     String subject, String message,
                                                     @Nullable Subscriber<Ticket> subscriber){

        // A non-empty file list means this message carries logs, which also tells the
        // stored-message resend not to upload logs again.
        final boolean uploadLogs = files != null && !files.isEmpty();

        //these messages are added to DB in case of an uploading error:
        NonDBMessageToZendesk nonDBMessage = new NonDBMessageToZendesk(subject, message, null, null, uploadLogs);
        // Nothing runs yet, since this observable is cold; it starts only when resultSubscriber
        // subscribes after the stored messages are done.
        final Observable<Ticket> result = getAttachFilesToLastOrNewTicketObservable(context,
                files,
                Collections.singletonList(nonDBMessage), true);
        // Wraps the optional caller subscriber so every event is logged under this method's name.
        final Subscriber<Ticket> resultSubscriber = getCompositeSubscriber("attachFilesToLastOrNewTicket", subscriber);
        //adding earlier not-saved messages to Zendesk before creation of new one in order to make
        // sure that they will have timestamps less than they will get for the new messages. The new
        // one is sent when they are done, so the two never create a user or ticket at once:
        uploadZendeskMessagesFromRealm(context, uploadLogs, new EmptySubscriber<Ticket>(false) {
            @Override
            public void onCompleted() {
                // The new message is sent only once the stored-message run completes, so it is not
                // sent in parallel with that run.
                result.subscribe(resultSubscriber);
            }

            @Override
            public void onError(Throwable e) {
                // An error in the stored-message run still lets the new message be sent.
                result.subscribe(resultSubscriber);
            }
        });
        // The subscriber is returned before it is subscribed, so the caller can unsubscribe it to
        // stop the new message from being sent.
        return resultSubscriber;
    }


    /**
     * Plain in-memory copy of one message with the same fields as DBZendeskMessage, so messages
     * can move between the DB and the pipeline. A null email means the app user's own address.
     */
    static class NonDBMessageToZendesk{
        String subject;
        String text;
        String email;
        String username;
        boolean attachLogs;

        public NonDBMessageToZendesk(String subject, String text, String email, String username, boolean attachLogs) {
            this.subject = subject;
            this.text = text;
            this.email = email;
            this.username = username;
            this.attachLogs = attachLogs;
        }

        /**
         * Copies every field from a stored message, so the copy stays readable after the Realm is
         * closed and its rows deleted.
         */
        NonDBMessageToZendesk(DBZendeskMessage dbZendeskMessage) {
           this(dbZendeskMessage.getSubject(), dbZendeskMessage.getText(), dbZendeskMessage.getEmail(),
                   dbZendeskMessage.getUsername(), dbZendeskMessage.isAttachLogs());
        }
    }

    /**
     * Changes the passed ticket right away, when this method is called, while the network update
     * runs only on subscription and sends the ticket's current state under its id.
     */
    private Observable<TicketDTO> getCommentedTicketObservable(final Ticket ticket,
                       String text, @Nullable String uploadToken, boolean reopenClosedTicket) {
        // Sets the status before the comment is added, so the update asks the service to reopen
        // the ticket along with the new comment.
        if (reopenClosedTicket) {
            ticket.setStatus("open");
        }

        // At most one upload token goes with each comment; a null token means a comment with no
        // attachment.
        List<String> uploads = uploadToken == null ? null : Collections.singletonList(uploadToken);
        // The comment is attributed to the ticket's requester.
        ticket.addComment(ticket.getRequesterId(), text, uploads);
        // The id is read now so the deferred call uses the id the ticket had at this point.
        final long ticketId = ticket.getId();
        return Observable.defer(new Func0<Observable<TicketDTO>>() {
            @Override
            public Observable<TicketDTO> call() {
                // updateTicket blocks and returns the service's version of the ticket; an HTTP
                // failure arrives as onError, which the caller turns into a DB save.
                return Observable.just(service.updateTicket(ticketId, new TicketDTO(ticket)));
            }
        });
    }

    /**
     * Stores one message so a later run of uploadZendeskMessagesFromRealm can resend it, keeping
     * its attachLogs flag.
     */
    private void saveToDB(Context context,
                                    NonDBMessageToZendesk message){
        DBZendeskMessage zendeskMessage = new DBZendeskMessage(
                message.subject, message.text, message.email, message.username, message.attachLogs
                        );
        ZendeskDBHelper.addZendeskMessageToDB(context, zendeskMessage);
    }

    private void saveAllToDB(final Context context, List<NonDBMessageToZendesk> zendeskMessages) {
        // Logs the batch size, counting a null list as zero.
        Log.d(TAG, "saveAllToDB " + (zendeskMessages == null ? 0 : zendeskMessages.size()));
        if (zendeskMessages == null  || zendeskMessages.size() == 0){
            return;
        }

        // toBlocking().subscribe() runs every save on the calling thread before this method
        // returns.
        Observable.from(zendeskMessages).map(new Func1<NonDBMessageToZendesk, Void>() {
                    @Override
                    public Void call(NonDBMessageToZendesk message) {
                        saveToDB(context, message);
                        return null;
                    }
                }).toBlocking().subscribe();
    }

    /**
     * Sends one message under the given email and username instead of the app user's. Unlike
     * attachFilesToLastOrNewTicket it does not resend stored messages first, and the caller
     * chooses whether the ticket is reopened.
     */
    public Subscription attachFilesToCustomTicket(final Context context,
                                                  List<File> files,
                                                  @NonNull String customEmail,
                                                  @NonNull String customUsername,
                                                  String subject,
                                                  String message, boolean reopenTicket,
                                                  @Nullable Subscriber<Ticket> subscriber){
        // Logs are attached only when files were passed; an empty list counts as no files.
        final boolean attachLogs = files != null && !files.isEmpty();

        NonDBMessageToZendesk nonDBZendeskMessage = new NonDBMessageToZendesk(subject, message, customEmail, customUsername, attachLogs);

        Observable<Ticket> ticketObservable = getAttachFilesToLastOrNewTicketObservable(context, files,
                Collections.singletonList(nonDBZendeskMessage),
                        reopenTicket
                );
        // Subscribes right away, so the work starts on a new thread when this returns.
        return ticketObservable
                .subscribe(getCompositeSubscriber("attachFilesToCustomTicket", subscriber));
    }


    /**
     * Uploading messages from Realm and logs to zendesk.com.
     * @param context can {@link #getAttachFilesToLastOrNewTicketObservable(Context, List, List, boolean)} require to store messages to DB.
     * @param logsWereSendJustBefore if true there are no needs to send logs.
     * @param subscriber optional subscriber for the updated tickets
     * @return subscription to the updated tickets
     */
    public Subscription uploadZendeskMessagesFromRealm(final Context context,
                                                       boolean logsWereSendJustBefore,
                                                       @Nullable Subscriber<Ticket> subscriber) {
        // Opens the Realm holding unsent messages; the finally block closes it on every path.
        Realm zendeskRealm = RealmProvider.getZendeskMessagesRealm(context);
        try {
            // All stored messages are read here and deleted below before any resend, so a message
            // that fails again is stored anew by the error handlers.
            RealmResults<DBZendeskMessage> zendeskMessagesCopies = zendeskRealm.where(DBZendeskMessage.class).findAll();
            // Copies each row into a plain object, because the rows are deleted and the Realm
            // closed before the async pipeline reads them. toList always emits one list, so the
            // default only matters if nothing is emitted.
            List<NonDBMessageToZendesk> messages = Observable.from(zendeskMessagesCopies)
                    .map(new Func1<DBZendeskMessage, NonDBMessageToZendesk>() {
                        @Override
                        public NonDBMessageToZendesk call(DBZendeskMessage dbZendeskMessage) {
                            return new NonDBMessageToZendesk(dbZendeskMessage);
                        }
                    })
                    .toList()
                    .toBlocking().singleOrDefault(Collections.<NonDBMessageToZendesk>emptyList());
            // Logs are uploaded only when the caller did not just send them and at least one
            // stored message wants them.
            boolean uploadLogs = false;
            if (!logsWereSendJustBefore){//check for upload logs from messages in Realm DB
                // True as soon as any stored message has attachLogs set; false when none does or
                // the store is empty.
                Boolean needToUploadLogs = Observable.from(zendeskMessagesCopies)
                        .map(new Func1<DBZendeskMessage, Boolean>() {
                            @Override
                            public Boolean call(DBZendeskMessage dbZendeskMessage) {
                                return dbZendeskMessage.isAttachLogs();
                            }
                        })
                        .filter(new Func1<Boolean, Boolean>() {
                            @Override
                            public Boolean call(Boolean aBoolean) {
                                return aBoolean;
                            }
                        })
                        .toBlocking().firstOrDefault(false);
                uploadLogs = needToUploadLogs;
            }

            zendeskRealm.beginTransaction();
                // Deletes the read rows inside a write transaction, which Realm needs for any
                // change; the copies in messages are not affected.
                zendeskMessagesCopies.clear();//removing messages, 'cause it needs to save only in case of an error while uploading
            zendeskRealm.commitTransaction();

            // The files come from Log.getLogFiles only when some stored message wanted logs;
            // otherwise null means no upload.
            List<File> logFiles = uploadLogs ? Log.getLogFiles(context) : null;
            // An empty store gives an empty list here, so the subscriber just gets onCompleted.
            Observable<Ticket> ticketObservable = getAttachFilesToLastOrNewTicketObservable(context, logFiles, messages, true);
            return ticketObservable.subscribe(getCompositeSubscriber("uploadZendeskMessagesFromRealm", subscriber));
        } finally {
            // Runs after subscribe returns; the pipeline works only on the plain copies, so
            // closing here does not affect it.
            zendeskRealm.close();
        }
    }

    @NonNull
    private Subscriber<Ticket> getCompositeSubscriber(final String tag, final Subscriber<Ticket> subscriber) {
        // Forwards each event to the optional subscriber after logging it under the given tag; a
        // null subscriber means the events are only logged.
        return new Subscriber<Ticket>() {
                @Override
                public void onCompleted() {
                    Log.d(TAG, tag + " :onCompleted()");
                    if (subscriber != null) {
                        subscriber.onCompleted();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, tag + " :onError():", e);
                    if (subscriber != null) {
                        subscriber.onError(e);
                    }
                }

                @Override
                public void onNext(Ticket ticket) {
                    // Tickets reaching here are never null, since the pipeline filters nulls out
                    // before delivery.
                    Log.d(TAG, tag + " :onNext():" + ticket.getId());
                    if (subscriber != null) {
                        subscriber.onNext(ticket);
                    }
                }
            }
            ;
    }

}
