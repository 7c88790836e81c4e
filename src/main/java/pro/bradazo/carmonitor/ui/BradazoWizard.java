/*
 * Runs a first-launch wizard as swipeable pages in a ViewPager, with page views built by Scene
 * objects and held by PageAdapter. onCreate reads a remote-config flag, withCasco, which picks the
 * last page: either an insurance offer that asks for a phone and then age and driving experience,
 * or a plain closing page. Each page change persists the furthest page reached and sends
 * analytics, and the next launch reopens at that page. Completion always marks the wizard as done
 * in config, opens MainActivity and finishes this activity; the offer path also sends the phone as
 * a support ticket and an order before that.
 */
package pro.bradazo.carmonitor.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.vicmikhailau.maskededittext.MaskedEditText;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.LeadvertexService;
import pro.bradazo.carmonitor.connection.rx.subscribers.EmptySubscriber;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.NightModeManager;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.ui.activities.MainActivity;
import pro.bradazo.carmonitor.zendesk.Ticket;

import rx.schedulers.Schedulers;

/**
 * Wizard screens and logic of screen flipping
 */
public class BradazoWizard extends AppCompatActivity {
    /**
     * Page views are inflated with this pager as parent but not attached, so it must be assigned
     * before initScenes asks any scene for its view.
     */
    ViewPager viewPager;
    /**
     * Holds the actual page views; the offer page's click handler removes its own page from it
     * through removeView.
     */
    private PageAdapter pagerAdapter;
    /**
     * Set once in onCreate and read by initScenes, getCascoScene and the scroll listener, so it
     * must be assigned before either of the first two runs.
     */
    private boolean withCasco;

    /**
     * Scene order here is page order; addAgeAndExperienceScene may append one more scene after
     * setup.
     */
    private List<Scene> scenes = new ArrayList<>();
    /**
     * Furthest position reached so far, -1 before any; onPageChanged persists it.
     */
    private int lastSeenScenePosition = -1;
    /**
     * Stays -1 until the first onPageChanged call, which keeps that call from persisting position
     * 0.
     */
    private int currentPosition = -1;
    /**
     * Guards the completion paths that check it so a second scroll callback or tap cannot start
     * MainActivity twice.
     */
    boolean wizardCompleted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NightModeManager.setForceNightMode(this, false);

        // Remote config decides whether the casco offer is part of the wizard
        withCasco = BradazoApp.getInstance().getFirebaseRemoteConfig().getString("casco_test_var").equals("wiz_cas");
        // In the offer variant the separate offer banner is flagged as already shown in
        // preferences.
        if (withCasco) {
            BradazoApp.getPreferences().edit().putBoolean("is_casco_banner_already_shown", true).apply();
        }

        setContentView(R.layout.wizard_main);
        getSupportActionBar().hide();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new PageAdapter();
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator mPageIndicator = (CirclePageIndicator) findViewById(R.id.workspacePanelIndicator);
        mPageIndicator.setViewPager(viewPager);

        // Init scenes
        initScenes();

        // Reports the first page before the listener exists; with currentPosition still -1 only
        // the analytics branch runs, and currentPosition becomes 0.
        onPageChanged(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Counts scroll callbacks that report the last page at rest (offset exactly zero). It
            // is never reset, so the third such callback, e.g. settling on the last page and then
            // two further swipe attempts, completes the wizard.
            private int count = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the variant without the offer completes by swiping; the offer page
                // completes through its buttons instead.
                if (!withCasco) {
                    if (position == pagerAdapter.getCount() - 1 && positionOffset == 0 && positionOffsetPixels == 0) {
                        count++;
                        if (count > 2) {
                            if (!wizardCompleted) {
                                wizardCompleted = true;
                                BradazoApp.getConfig().saveWasWizard(true);
                                AnalyticsSender.wizardCompleted();
                                Intent intent = new Intent(BradazoWizard.this, MainActivity.class);
                                // CLEAR_TOP removes any activities above an existing MainActivity
                                // in the task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                    Log.d("BradazoWizard/oPageListener: position" + position + "; positionOffset-" + positionOffset + "; positionOffsetPixels-" + positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Selection changes from swipes, and from setCurrentItem below, all go through
                // onPageChanged.
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Resumes at the saved page, clamped to the last index. Example: saved 7 with 6 pages
        // gives 5, and 5 is written back so the next launch reads it directly.
        int lsws = BradazoApp.getConfig().loadLastSeenWizardScene();
        int scenesCount = pagerAdapter.getCount();
        if (lsws >= pagerAdapter.getCount()) {
            BradazoApp.getConfig().saveLastSeenWizardScene(scenesCount - 1);
            lsws = scenesCount - 1;
        }
        viewPager.setCurrentItem(lsws, true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    /**
     * Five image pages are added in fixed order, then one final page, then every scene's view goes
     * into the adapter in list order.
     */
    protected void initScenes() {
        scenes.add(welcome);
        scenes.add(voltageDemo);
        scenes.add(manageCellsDemo);
        scenes.add(bradazoAdapter);
        scenes.add(medicalScene);

        // When the age page was already shown once and a phone is stored, the wizard resumes
        // straight at the age page instead of the offer; false is passed because the loop below
        // adds its view.
        if (withCasco && BradazoApp.getConfig().loadAgeSceneWasShown() && !TextUtils.isEmpty(BradazoApp.getConfig().loadPhoneNumber())) {
            addAgeAndExperienceScene(false, BradazoApp.getConfig().loadPhoneNumber());
        } else {
            scenes.add(getCascoScene());
        }
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = scenes.get(i);
            View v = scene.getLayerView();
            // A scene whose view is null gets no page.
            if (null != v) {
                pagerAdapter.addPage(v);
            }
        }
    }

    /**
     * Thanks the user at once, then fires the ticket and the order without waiting for either;
     * callers call finishWizard right after. A null pair means the age step was skipped.
     */
    final void sendPhone(final String phone, @Nullable Pair<Integer, Integer> ageAndExperience) {
        Toast.makeText(BradazoWizard.this, R.string.cascoThanks, Toast.LENGTH_LONG).show();

        String message = phone;
        if (ageAndExperience == null) {
            AnalyticsSender.ageAndExperienceSkippedFromWizard();
        } else {
            Integer age = ageAndExperience.first;
            Integer experience = ageAndExperience.second;

            // Age and experience are kept in config only when entered.
            BradazoApp.getConfig().saveAge(age);
            BradazoApp.getConfig().saveExperience(experience);
            AnalyticsSender.ageAndExperienceEnteredFromWizard();

            // Example: phone "X", age 30, experience 5 gives "X\nage: 30\nexperience: 5".
            message += "\nage: " + age + "\nexperience: " + experience;
        }

        // The subscriber only logs the created ticket's id; other events go to EmptySubscriber's
        // handlers.
        Log.sendLogsToZendeskCustomTicket(this,
                "Casco from wizard",
                message,
                "casco-requests@mail.example",
                false, true, false, true, new EmptySubscriber<Ticket>() {
                    @Override
                    public void onNext(Ticket ticket) {
                        Log.d("Wizard", "Phone was sent to ticket#" + ticket.getId());
                    }
        });

        sendPhoneToLeadvertex(phone, ageAndExperience);

        Log.d("Wizard", "finish");
    }

    /**
     * Fetches profile info on the io scheduler, then chains addOrder with the phone and a note
     * built from it. Results are dropped and errors only printed. The two branches differ only in
     * the age and experience lines appended to the note.
     */
    private void sendPhoneToLeadvertex(String phone, @Nullable Pair<Integer, Integer> ageAndExperience) {
        if (ageAndExperience == null) {
            Log.getProfileInfoAsStringObservable(null)
                    .subscribeOn(Schedulers.io())
                    .flatMap(info -> LeadvertexService.getInstance().addOrder(phone, "Casco from wizard\n" + info))
                    .subscribe(s -> {}, throwable -> throwable.printStackTrace());
        } else {
            Log.getProfileInfoAsStringObservable(null)
                    .subscribeOn(Schedulers.io())
                    .flatMap(info -> LeadvertexService.getInstance().addOrder(phone, "Casco from wizard\n" + info +
                            "Возраст: " + ageAndExperience.first + "\n" +
                            "Стаж: " + ageAndExperience.second))
                    .subscribe(s -> {}, throwable -> throwable.printStackTrace());
        }
    }

    /**
     * Shared end for the offer and age pages; unlike the scroll path it starts MainActivity
     * without CLEAR_TOP.
     */
    final void finishWizard() {
        wizardCompleted = true;
        BradazoApp.getConfig().saveWasWizard(true);
        startActivity(new Intent(this, MainActivity.class));
        finish();

        AnalyticsSender.wizardCompleted();
    }

    /**
     * All five image scenes inflate the same layout; this one keeps its default images, the others
     * swap in two per page.
     */
    final Scene welcome = new Scene() {
        @Override
        public View getLayerView() {
            return getLayoutInflater().inflate(R.layout.wizard_stage1, viewPager, false);
        }
    };

    final Scene voltageDemo = new Scene() {
        @Override
        public View getLayerView() {
            View root = getLayoutInflater().inflate(R.layout.wizard_stage1, viewPager, false);
            ((ImageView) root.findViewById(R.id.imageView1)).setImageResource(R.drawable.wizard_second_1);
            ((ImageView) root.findViewById(R.id.imageView2)).setImageResource(R.drawable.wizard_second_2);
            return root;
        }
    };

    final Scene manageCellsDemo = new Scene() {
        @Override
        public View getLayerView() {
            View root = getLayoutInflater().inflate(R.layout.wizard_stage1, viewPager, false);
            ((ImageView) root.findViewById(R.id.imageView1)).setImageResource(R.drawable.wizard_third_1);
            ((ImageView) root.findViewById(R.id.imageView2)).setImageResource(R.drawable.wizard_third_2);
            return root;
        }
    };

    final Scene bradazoAdapter = new Scene() {
        @Override
        public View getLayerView() {
            View root = getLayoutInflater().inflate(R.layout.wizard_stage1, viewPager, false);
            ((ImageView) root.findViewById(R.id.imageView1)).setImageResource(R.drawable.wizard_fourth_1);
            ((ImageView) root.findViewById(R.id.imageView2)).setImageResource(R.drawable.wizard_fourth_2);
            return root;
        }
    };

    final Scene medicalScene = new Scene() {
        @Override
        public View getLayerView() {
            View root = getLayoutInflater().inflate(R.layout.wizard_stage1, viewPager, false);
            ((ImageView) root.findViewById(R.id.imageView1)).setImageResource(R.drawable.wizard_fith_1);
            ((ImageView) root.findViewById(R.id.imageView2)).setImageResource(R.drawable.wizard_fith_2);
            return root;
        }
    };

    /**
     * Which scene is built depends on withCasco at the time of the call, so onCreate must set it
     * first.
     */
    private Scene getCascoScene() {
        return withCasco ? new Scene() {
            @Override
            public View getLayerView() {
                View root = getLayoutInflater().inflate(R.layout.wizard_stage_casco, viewPager, false);
                TextView stageTextView = (TextView) root.findViewById(R.id.stageText);
                MaskedEditText phoneEditText = (MaskedEditText) root.findViewById(R.id.phone_edit_text);
                Button positiveButton = (Button) root.findViewById(R.id.positiveButton);
                TextView negativeButton = (TextView) root.findViewById(R.id.negativeButton);
                negativeButton.setPaintFlags(negativeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                phoneEditText.setVisibility(View.GONE);
                phoneEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                // Prefills the masked field; the cursor is moved to its end when the field is
                // shown.
                phoneEditText.setText("+7(9");
                phoneEditText.setTextColor(Color.parseColor("#586978"));

                // One listener serves both buttons and walks two steps: first asking interest,
                // then phone entry. Its step counter lives in this listener, so it belongs to this
                // page view only.
                View.OnClickListener onClickListener = new View.OnClickListener() {

                    private final int CHECK_INTEREST_STEP = 1;
                    private final int ENTER_PHONE_STEP = 2;

                    private int step = CHECK_INTEREST_STEP;

                    @Override
                    public void onClick(View v) {
                        if (step == CHECK_INTEREST_STEP) {
                            if (v.getId() == R.id.positiveButton) {
                                AnalyticsSender.cascoInterestFromWizard();
                                String phone = BradazoApp.getConfig().loadPhoneNumber();
                                // Without a stored phone the same page turns into the phone form:
                                // field shown, buttons and prompt relabelled, keyboard opened.
                                if (TextUtils.isEmpty(phone)) {
                                    phoneEditText.setVisibility(View.VISIBLE);
                                    phoneEditText.setSelection(phoneEditText.getText().length());
                                    positiveButton.setText(R.string.cascoSendPhone);
                                    negativeButton.setText(R.string.cascoCancelSendPhone);
                                    stageTextView.setText(R.string.cascoBannerEnterPhone);
                                    Utils.showSoftInputKeyboard(phoneEditText);
                                } else {
                                    // The age page is appended before this page is removed, so
                                    // removeView can move the pager onto it.
                                    addAgeAndExperienceScene(true, phone);
                                    pagerAdapter.removeView(viewPager, root);
                                    AnalyticsSender.cascoPhoneEnteredFromWizard(true);
                                }
                            } else {
                                AnalyticsSender.cascoNotInterestFromWizard();
                                Log.d("Wizard", "finish");
                                finishWizard();
                            }
                            // Reached after any first-step click, including those that already
                            // finished or replaced the page.
                            step = ENTER_PHONE_STEP;
                        } else {
                            if (v.getId() == R.id.positiveButton) {
                                String phone = phoneEditText.getText().toString();
                                // An invalid number only sets an error and keeps step 2, so the
                                // user can correct it and tap again.
                                if (Utils.checkIsValidRussianNumber(phone)) {
                                    addAgeAndExperienceScene(true, phone);
                                    pagerAdapter.removeView(viewPager, root);
                                    AnalyticsSender.cascoPhoneEnteredFromWizard(false);
                                } else {
                                    phoneEditText.setError(BradazoWizard.this.getString(R.string.checkPhoneFormat));
                                }
                            } else {
                                AnalyticsSender.cascoPhoneCancelledFromWizard();
                                Log.d("Wizard", "finish");
                                finishWizard();
                            }
                        }
                    }
                };
                positiveButton.setOnClickListener(onClickListener);
                negativeButton.setOnClickListener(onClickListener);

                return root;
            }
        } : new Scene() {
            @Override
            public View getLayerView() {
                View root = getLayoutInflater().inflate(R.layout.wizard_stage10, viewPager, false);
                // Closing page of the variant without the offer; the first tap completes the
                // wizard and later taps are ignored.
                root.findViewById(R.id.wizardNoAdapterButton).setOnClickListener(v -> {
                    if (!wizardCompleted) {
                        wizardCompleted = true;
                        FlurryAgent.logEvent("Wizard->goBuyAdapter");
                        BradazoApp.getConfig().saveWasWizard(true);
                        startActivity(new Intent(BradazoWizard.this, MainActivity.class));
                        BradazoWizard.this.finish();

                        AnalyticsSender.wizardCompleted();
                    }
                });

                return root;
            }
        };
    }

    /**
     * Persists that the age page was shown, which initScenes later uses to resume there. Pass true
     * only after initScenes has filled the adapter; during initScenes its loop adds the view.
     */
    private void addAgeAndExperienceScene(boolean addViewToPager, final String phone) {
        BradazoApp.getConfig().saveAgeSceneWasShown(true);

        Scene scene = new Scene() {
            @Override
            public View getLayerView() {
                View view = getLayoutInflater().inflate(R.layout.wizard_age_scene, viewPager, false);

                View positiveButton = view.findViewById(R.id.positiveButton);
                Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
                negativeButton.setPaintFlags(negativeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                TextInputLayout ageInputLayout = (TextInputLayout) view.findViewById(R.id.age);
                TextInputLayout experienceInputLayout = (TextInputLayout) view.findViewById(R.id.experience);

                // Both fields are checked before anything is sent, so both errors can appear at
                // once.
                View.OnClickListener onClickListener = v -> {
                    if (v.getId() == R.id.positiveButton) {
                        String ageAsString = ageInputLayout.getEditText().getText().toString();
                        String experienceAsString = experienceInputLayout.getEditText().getText().toString();

                        int ageErrorStringRes = getErrorStringIdByNumberAsString(ageAsString);
                        int experienceErrorStringRes = getErrorStringIdByNumberAsString(experienceAsString);
                        boolean withError = false;
                        if (ageErrorStringRes != 0) {
                            ageInputLayout.setError(getString(ageErrorStringRes));
                            withError = true;
                        }
                        if (experienceErrorStringRes != 0) {
                            experienceInputLayout.setError(getString(experienceErrorStringRes));
                            withError = true;
                        }

                        if (!withError) {
                            // Parsing here cannot fail because both strings passed validation; no
                            // range is checked, so "0" or "007" (read as 7) are accepted.
                            sendPhone(phone, new Pair<>(Integer.parseInt(ageAsString), Integer.parseInt(experienceAsString)));
                            finishWizard();
                        }
                    } else if (v.getId() == R.id.negativeButton) {
                        // Skipping still sends the phone, with the null pair recorded as skipped.
                        sendPhone(phone, null);
                        finishWizard();
                    }
                };

                positiveButton.setOnClickListener(onClickListener);
                negativeButton.setOnClickListener(onClickListener);

                return view;
            }

            @StringRes
            private int getErrorStringIdByNumberAsString(String numberAsString) {
                int stringRes = R.string.errorCheckFormat;
                if (TextUtils.isEmpty(numberAsString)) {
                    stringRes = R.string.errorFillField;
                } else if (TextUtils.isDigitsOnly(numberAsString)) {
                    try {
                        Integer.parseInt(numberAsString);
                        stringRes = 0;
                    } catch (Exception e) {
                        // too large for an int: keep the format error
                    }
                }
                return stringRes;
            }
        };
        scenes.add(scene);

        if (addViewToPager) {
            pagerAdapter.addPage(scene.getLayerView());
        }
    }

    /**
     * Persists only forward moves after the first call. Example: 0 to 1 saves 1; going back to 0
     * saves nothing. Analytics get a 1-based stage whenever the position changes, so position 2
     * logs stage 3.
     */
    private void onPageChanged(int position) {
        if ((lastSeenScenePosition < position)
                && (currentPosition != -1)) {
            lastSeenScenePosition = position;
            BradazoApp.getConfig().saveLastSeenWizardScene(lastSeenScenePosition);
        }
        if (currentPosition != position) {
            currentPosition = position;
            AnalyticsSender.wizardScene(position + 1);
            FlurryAgent.logEvent("Wizard->wizard_stage" + (position + 1));
        }
    }

    /**
     * getLayerView inflates a new view on each call, so a scene's view must be fetched once and
     * then reused.
     */
    abstract static class Scene {
        /**
         * Static, so numbering continues across every Scene created in the process, including
         * those from later wizard launches.
         */
        private static int stageCounter = 0;
        private int sceneN = 0;

        Scene() {
            sceneN = stageCounter++;
        }

        @Override
        public String toString() {
            return "scene#" + sceneN;
        }

        public abstract View getLayerView();
    }

    /**
     * Keeps finished page views in a list and hands them to the pager directly; isViewFromObject
     * compares by equality because instantiateItem returns the view itself.
     */
    static class PageAdapter extends PagerAdapter {
        private List<View> pages;

        public PageAdapter() {
            pages = new ArrayList<>();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // Puts the stored view into the pager for this position and returns it as the page
            // key.
            View  v = pages.get(position);
            ((ViewPager) collection).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Notifying lets the pager and the circle indicator pick up the new page count.
         */
        public void addPage(View v) {
            pages.add(v);
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so the pager rebuilds from the list after a restore.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        /**
         * Drops a page and keeps the user on a sensible page; does nothing if the view is not in
         * the list. Example: pages 0 to 4 images, 5 offer, 6 age; removing 5 while on 5 leaves 6
         * pages, 5 is not count-2, so the pager lands on 5, now the age page.
         */
        public void removeView(ViewPager viewPager, View view) {
            int positionToDelete = pages.indexOf(view);
            viewPager.getCurrentItem();
            if (positionToDelete != -1) {
                int currentPosition = viewPager.getCurrentItem();

                // Detaching and reattaching the adapter makes the pager rebuild its pages from the
                // shortened list and reset its position, so it is set again below without
                // animation.
                viewPager.setAdapter(null);
                pages.remove(positionToDelete);
                viewPager.setAdapter(this);
                if (currentPosition == positionToDelete) {
                    if (positionToDelete == getCount()-2) {
                        viewPager.setCurrentItem(getCount() - 1, false);
                    } else {
                        viewPager.setCurrentItem(currentPosition, false);
                    }
                } else if (currentPosition > positionToDelete) {
                    // A page before the current one was removed, so the current page's index
                    // shifts down by one.
                    viewPager.setCurrentItem(currentPosition - 1, false);
                } else {
                    viewPager.setCurrentItem(currentPosition, false);
                }
            }
        }
    }
}
