package pro.bradazo.carmonitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.results.CreateProfileResult;
import pro.bradazo.carmonitor.api.results.RegisterResult;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.models.Trip;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * For the tests of jobs that talk to the app's servers (the stand-in in stubs/host/backend, which
 * its Robolectric plugin starts before every test) or to the car: wait on the main looper for the
 * app's answers, and sign a user up and give it a vehicle through the app's own RestClient.
 */
public final class Backend {

    private Backend() {
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done within 15 s");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * What an asynchronous RestClient call hands to its callback; a failure is thrown.
     */
    @SuppressWarnings("unchecked")
    public static <T> T result(Consumer<Callback<T>> call) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.accept(new Callback<T>() {
            @Override
            public void success(T result, Response response) {
                answer.set(new Object[]{result});
            }

            @Override
            public void failure(RetrofitError error) {
                answer.set(new Object[]{null, error});
            }
        });
        await(() -> answer.get() != null);
        if (answer.get().length > 1) {
            throw (RetrofitError) answer.get()[1];
        }
        return (T) answer.get()[0];
    }

    /**
     * Registers by email and keeps the token and user id as the registration screen does.
     */
    public static void signUp(String email, String name) {
        RegisterResult registered = Backend.<pro.bradazo.carmonitor.api.entity.Response<RegisterResult>>result(callback ->
                RestClient.getInstance().register(email, name, name, null, "secret1", null, null, callback)).getTypedAnswer();
        BradazoApp.getConfig().saveToken(registered.getToken());
        BradazoApp.getConfig().saveUserID(registered.getUid());
    }

    /**
     * Adds a vehicle profile for the signed-up user and returns its id.
     */
    public static String addProfile(String modificationId, int year) {
        return Backend.<pro.bradazo.carmonitor.api.entity.Response<CreateProfileResult>>result(callback ->
                RestClient.getInstance().createProfile(modificationId, year, callback)).getTypedAnswer().getProfileId();
    }

    /**
     * Records a finished trip of the current profile, the given km over the given minutes along
     * the given track, and uploads it with the trips recorded before as the app does.
     */
    public static void uploadTrip(double km, int minutes, Point... track) {
        recordTrip(km, minutes, track);
        RestClient.getInstance().uploadFiles(RealmProvider.getTripsRealm(RuntimeEnvironment.getApplication()),
                BradazoApp.getConfig().loadProfileId());
    }

    /**
     * Records a finished trip of the current profile, the given km over the given minutes along
     * the given track, as the car's connection does; it waits for an upload.
     */
    public static void recordTrip(double km, int minutes, Point... track) {
        Realm realm = RealmProvider.getTripsRealm(RuntimeEnvironment.getApplication());
        Trip trip = new Trip();
        trip.setProfileId(BradazoApp.getConfig().loadProfileId());
        TripsHelper.startNew(realm, trip);
        trip.getTrack().addAll(Arrays.asList(track));
        realm.beginTransaction();
        TripsHelper.getCurrent(realm, trip.getProfileId()).setTimeStart(new Date(System.currentTimeMillis() - minutes * 60000L));
        realm.commitTransaction();
        trip.setMileage(km);
        trip.setFuel(km / 15);
        TripsHelper.finishCurrent(realm, trip);
    }
}
