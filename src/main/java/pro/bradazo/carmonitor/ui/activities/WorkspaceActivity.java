/*
 * A base screen that pages through dashboard panels, one PanelFragment per PanelConfiguration,
 * with a dot page indicator and a "shutter" overlay that blurs the screen and locks paging. Cell
 * clicks go from the adapter's listener into chooser dialogs. A long click on a filled cell offers
 * actions, an action leads to the indicator list, and a chosen indicator leads to the
 * visualizator-type list; the dialogs report back through onIndicatorChooseResult and
 * onActionChooseResult. Incoming readings are pushed by setIndicatorValue into every initialized
 * cell bound to that indicator id. onCreate must run before any shutter or adapter call, because
 * it assigns the views those calls use.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.ui.CircularRevealAnimation;
import pro.bradazo.carmonitor.ui.components.Cell;
import pro.bradazo.carmonitor.ui.components.DeactivatableViewPager;
import pro.bradazo.carmonitor.ui.fragments.AvailableIndicatorsFragment;
import pro.bradazo.carmonitor.ui.fragments.PanelFragment;
import pro.bradazo.carmonitor.ui.visualizators.EconomizerVisualizator;

public abstract class WorkspaceActivity extends BaseActivity {
    protected DeactivatableViewPager workspace;
    /**
     * Stays null until the first setEnabled call, so that first call always takes effect.
     * CustomOnPreDrawListener also reads it at draw time to decide whether to take the blur
     * snapshot.
     */
    protected Boolean showShutter;
    private WorkspaceFragmentAdapter workspaceAdapter;
    private CirclePageIndicator mPageIndicator;
    private ViewGroup mShutter;
    private TextView mShutterText;
    private Button mShutterButton;
    /**
     * Created lazily the first time the shutter is shown and then reused. It removes itself after
     * each run, so setEnabled adds it again each time the shutter opens.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private View pageIndicatorContainer;

    /**
     * Показать диалог выбора типа визуализатора
     *
     * @param cellPos            Позиция ячейки в текущей панели
     * @param panelConfiguration Конфигурация панели
     * @param indicatorId        Идентификатор индикатора
     */
    protected void showVisualizatorTypeDialog(int cellPos,
                                              PanelConfiguration panelConfiguration,
                                              int indicatorId) {
        // The same fragment tag is used by all three choosers, so onSaveInstanceState can find
        // whichever one is open. The chosen indicatorId travels with this dialog so the picked
        // type can be tied to that indicator.
        final String[] items = BradazoApp.getInstance().getResources().getStringArray(
                R.array.workspaceChooseVisualizatorTypes);
        AvailableIndicatorsFragment availableIndicatorsFragment =
                new AvailableIndicatorsFragment(this,
                        items,
                        cellPos,
                        panelConfiguration,
                        indicatorId,
                        4,
                        R.string.workspaceChooseVisualizatorType
                );
        availableIndicatorsFragment.show(getSupportFragmentManager(), "availableIndicatorsFragment");
    }


    /**
     * Запрашивает действие над ячейкой.
     *
     * @param cellPos            Позиция ячейки в текущей панели
     * @param panelConfiguration Конфигурация панели
     */
    protected void showVisualizatorActionsDialog(int cellPos,
                                                 PanelConfiguration panelConfiguration) {
        final String[] items = BradazoApp.getInstance().getResources().getStringArray(
                R.array.workspaceChooseCellActions);
        // Passes -1 in the indicator-id slot, since no indicator has been picked at this step.
        AvailableIndicatorsFragment availableIndicatorsFragment = new AvailableIndicatorsFragment(this, items, cellPos, panelConfiguration, -1,
                3, R.string.workspaceChooseCellAction);
        availableIndicatorsFragment.show(getSupportFragmentManager(), "availableIndicatorsFragment");
    }

    /**
     * Запрашивает индикатор для замены существующего.
     *
     * @param cellPos            Позиция ячейки в текущей панели
     * @param panelConfiguration Конфигурация панели
     */
    protected void showVisualizatorReplaceDialog(int cellPos, PanelConfiguration panelConfiguration) {
        // Builds a label-to-indicator map from the available indicators. Only numeric or
        // triple-float indicators are offered.
        List<AbstractIndicator<?>> availableIndicators = new ArrayList<AbstractIndicator<?>>(
                getApp().getIndicatorsHolder().getAvailableIndicators());
        HashMap<String, AbstractIndicator<?>> items = new HashMap<String, AbstractIndicator<?>>();
        for (int i = 0; i < availableIndicators.size(); i++) {
            AbstractIndicator<?> indicator = availableIndicators.get(
                    i);
            if (!indicator.isNumeric() && !indicator.isTripleFloat())
                continue;
            // The label is the localized title, plus the dimension in brackets when there is one:
            // a title "Speed" with dimension "km/h" gives "Speed [km/h]", and an empty dimension
            // gives just "Speed". Two indicators with the same label share one key, so only the
            // later one stays. HashMap keeps no particular order.
            String key = getString(indicator.getTitle());
            if (!indicator.getDimension().equals("")) {
                key += " [" + indicator.getDimension() + "]";
            }
            items.put(key, indicator);
        }
        AvailableIndicatorsFragment
                availableIndicatorsFragment = new AvailableIndicatorsFragment(this, items,
                cellPos, panelConfiguration, R.string.workspaceChooseIndicator);
        availableIndicatorsFragment.show(getSupportFragmentManager(), "availableIndicatorsFragment");

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Calls onStop directly on whichever chooser dialog is open before the superclass saves
        // state.
        Fragment availableIndicatorsFragment = getSupportFragmentManager().findFragmentByTag("availableIndicatorsFragment");
        if (availableIndicatorsFragment != null) availableIndicatorsFragment.onStop();
        super.onSaveInstanceState(outState);
    }

    public void onIndicatorChooseResult(int indicatorId, int cellPosition, PanelConfiguration panelConfiguration) {
        showVisualizatorTypeDialog(cellPosition, panelConfiguration, indicatorId);
    }

    public void onActionChooseResult(int cellPosition, PanelConfiguration panelConfiguration) {

        showVisualizatorReplaceDialog(cellPosition, panelConfiguration);
    }

    /**
     * Передает значение имениованному индикатору
     * Устанавливает значения всем возможным визуализаторам с именанными индикаторами
     *
     * @param indicatorId
     * @param val
     */
    public void setIndicatorValue(int indicatorId, Object val) {

        // Visits every cell of every panel, skipping null configurations and null or uninitialized
        // cells before it reaches getCell().getIndicator(). Every matching cell gets the value, so
        // one indicator shown in three cells updates all three.
        for (PanelConfiguration pc : getWorkspaceAdapter().getPanelConfigurations()) {
            if (pc != null) {
                for (PanelConfiguration.PanelCell cell : pc.getPanelCells()) {
                    if (cell != null && cell.isCellInitialized()) {
                        if (cell.getCell().getIndicator().getId() == indicatorId) {
                            cell.getCell().setValue(val);
                        }
                    }
                }
            }
        }
    }

    public WorkspaceFragmentAdapter getWorkspaceAdapter() {
        return workspaceAdapter;
    }

    /**
     * Выполняется при создании вкладки. Устанавливает связанные с ней поля
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workspace);

        // These views must be found before setEnabled(true) at the end of onCreate, which reads
        // workspace and mShutter.
        workspace = (DeactivatableViewPager) findViewById(R.id.workspace);
        pageIndicatorContainer = findViewById(R.id.workspacePanelIndicatorContainer);

        // Используем анимацию при старте, если возможно
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the normal window transition is suppressed. On a fresh start the
            // root is hidden, then revealed in a circle once the first layout has given it a size.
            overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
            final View rootLayout = findViewById(R.id.workspaceRoot);
            if (savedInstanceState == null && rootLayout != null) {

                rootLayout.setVisibility(View.INVISIBLE);

                ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The reveal centre comes from the intent extras "cx" and "cy". If
                            // they are missing, it defaults to (0, 0), the top-left corner.
                            int cx = getIntent().getIntExtra("cx", 0);
                            int cy = getIntent().getIntExtra("cy", 0);

                            CircularRevealAnimation
                                    .showView(rootLayout, 500,
                                            cx, cy, getResources().getColor(R.color.bradazoWindowBackground));
                            // The listener removes itself, so the 500 ms reveal runs only on the
                            // first layout pass.
                            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                    });
                }

            } else {
                // On recreation, with saved state present, there is no reveal: the root is shown
                // at once with the window background colour.
                if (rootLayout != null) {
                    rootLayout.setVisibility(View.VISIBLE);
                    int color = getResources().getColor(R.color.bradazoWindowBackground);
                    rootLayout.setBackgroundColor(color);
                }
            }
        }

        // The adapter starts empty, so getCount is 0 until panels are added through addPanel or
        // setPanels.
        workspaceAdapter = new WorkspaceFragmentAdapter(getSupportFragmentManager());
        workspaceAdapter.notifyDataSetChanged();
        workspace.setAdapter(workspaceAdapter);
        mPageIndicator = (CirclePageIndicator) findViewById(R.id.workspacePanelIndicator);
        mPageIndicator.setViewPager(workspace);
        mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Only page selection is forwarded to the subclass. Scroll progress and state
                // changes are ignored.
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        mShutter = (ViewGroup) findViewById(R.id.workspaceShutter);
        mShutterText = (TextView) findViewById(R.id.workspaceShutterText);
        mShutterButton = (Button) findViewById(R.id.workspaceShutterButton);
        // Because showShutter is still null here, this always takes effect: the workspace opens
        // with the shutter shown and paging disabled.
        setEnabled(true);
    }

    protected abstract void onPanelsChanged();

    /**
     * Вызывается при смене текущей страницы
     *
     * @param position
     */
    protected abstract void onPageChanged(int position);

    public final ViewPager getWorkspace() {
        return workspace;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Sets the text and hides the button before enabling. If the shutter is already shown,
     * setEnabled does nothing, so a second call only swaps the text.
     */
    protected void showShutter(String text) {
        mShutterText.setText(text);

        mShutterButton.setVisibility(View.GONE);
        setEnabled(true);
    }

    protected void showShutter(int textResource) {
        showShutter(getString(textResource));
    }

    protected void showShutter(int textResource, int buttonLabelResource, View.OnClickListener buttonHandler) {
        showShutter(textResource);
        // The button is made visible after the base call, because that call always hides it.
        mShutterButton.setVisibility(View.VISIBLE);
        mShutterButton.setText(buttonLabelResource);
        mShutterButton.setOnClickListener(buttonHandler);
    }

    protected void hideShutter() {
        setEnabled(false);
    }

    protected void setEnabled(boolean value) {
        // Calls that repeat the current state return without touching any view. For example, a
        // second hideShutter does nothing.
        if ((showShutter == null) || (showShutter != value)) {
            showShutter = value;
            View blurViewTo = findViewById(R.id.whole_screen);

            if (value) {
                mShutter.setVisibility(View.VISIBLE);
                workspace.setPagingEnabled(false);
                if (preDrawListener == null) {
                    // blurViewTo is captured when the listener is first created and kept for later
                    // shows.
                    preDrawListener = new CustomOnPreDrawListener(blurViewTo);

                }

                if (blurViewTo != null) {
                    blurViewTo.setVisibility(View.VISIBLE);


                    // The actual blur happens on the next draw of the whole_screen view. If that
                    // view is missing, no blur is taken and the action bar stays visible.
                    blurViewTo.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                }

            } else {
                // Hiding undoes what the pre-draw listener did: paging returns, and the page
                // indicator and action bar reappear.
                mShutter.setVisibility(View.GONE);
                workspace.setPagingEnabled(true);
                pageIndicatorContainer.setVisibility(View.VISIBLE);
                if (blurViewTo != null) {
                    blurViewTo.setVisibility(View.GONE);
                }
                getSupportActionBar().show();
            }
            // Runs on every real change, so the options menu is rebuilt for the new shutter state.
            getSupportActionBar().invalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * A one-shot listener that snapshots the screen just before a draw and blurs it into the
     * overlay view.
     */
    private class CustomOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        private View blurViewTo;

        public CustomOnPreDrawListener(View b) {
            blurViewTo = b;
        }

        @Override
        public boolean onPreDraw() {
            blurViewTo.getViewTreeObserver().removeOnPreDrawListener(this);


            // Checking showShutter here means that if the shutter was hidden between adding the
            // listener and the draw, no snapshot is taken.
            if (showShutter) {
                View rootView = (View) WorkspaceActivity.this.getWindow().findViewById(android.R.id.content).getParent();
                // The overlay and shutter are hidden while the window root, the parent of the
                // content view, is cached. This keeps them out of the snapshot; they are then
                // shown again before blurring.
                blurViewTo.setVisibility(View.GONE);
                mShutter.setVisibility(View.GONE);

                rootView.setDrawingCacheEnabled(true);
                Bitmap bmp = rootView.getDrawingCache();

                mShutter.setVisibility(View.VISIBLE);
                blurViewTo.setVisibility(View.VISIBLE);


                Utils.blur(bmp, blurViewTo);
                getSupportActionBar().hide();
                pageIndicatorContainer.setVisibility(View.GONE);

            }

            // Returning true lets the pending draw go ahead.
            return true;
        }
    }

    /**
     * Класс, управляющий содержимым вкладок и работающий со списком панелей {@link PanelFragment}
     */
    public class WorkspaceFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * The only source for getCount, getItem and getItemPosition. List order is page order.
         */
        private final List<PanelFragment> fragments = new LinkedList<PanelFragment>();
        private boolean isClicksEnabled = true;

        /**
         * Cells showing an EconomizerVisualizator ignore both clicks. A long click on a cell with
         * an indicator opens the action chooser, and a short click on an empty cell opens the
         * indicator chooser. Both are gated by isClicksEnabled.
         */
        final Cell.OnCellClickListener cellClickListener = new Cell.OnCellClickListener() {


            @Override
            public void onLongClick(int cellPos, Cell cell, PanelConfiguration panel) {
                if (cell.getVisualizator() == null || !(cell.getVisualizator() instanceof EconomizerVisualizator))
                    if (isClicksEnabled && cell.getIndicator() != null) {
                        showVisualizatorActionsDialog(cellPos, panel);
                    }
            }

            @Override
            public void onClick(int cellPos, Cell cell, PanelConfiguration panelConfiguration) {

                if (cell.getVisualizator() == null || !(cell.getVisualizator() instanceof EconomizerVisualizator))

                    if (isClicksEnabled && cell.getIndicator() == null) {
                        showVisualizatorReplaceDialog(cellPos, panelConfiguration);
                    }
            }
        };

        WorkspaceFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // The panels are built again from the saved workspace on every create, so the panel
            // fragments of an earlier instance, which have no configuration, are not put back.
        }

        @Override
        public PanelFragment getItem(int position) {
            return this.fragments.get(position);
        }

        void setClicksEnabled(boolean clicksEnabled) {
            this.isClicksEnabled = clicksEnabled;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // A fragment no longer in the list reports POSITION_NONE, so the pager drops its page
            // on notifyDataSetChanged. Any other fragment reports its current index.
            int index = this.fragments.indexOf(object);
            return index == -1 ? POSITION_NONE : index;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles carry only the index, for example "pos:2".
            return "pos:" + position;
        }

        void addPanel(PanelConfiguration wp) {
            // An index of -1 means append at the end.
            addPanel(-1, wp);
        }

        void addPanel(int index, PanelConfiguration wp) {
            PanelFragment panel = PanelFragment.factory(wp);
            addPanel(index, panel);

        }

        /**
         * A negative index appends without changing the current page. A non-negative index
         * inserts, re-sets the adapter so the pager rebuilds, and scrolls smoothly to the new
         * page. For example, [A,B] with addPanel(1, C) becomes [A,C,B] showing page 1.
         */
        void addPanel(int index, PanelFragment panel) {
            panel.setClickListener(cellClickListener);
            if (index < 0) {
                this.fragments.add(panel);
            } else {
                synchronized (this.fragments) {
                    this.fragments.add(index, panel);
                    getWorkspace().setAdapter(this);
                    getWorkspace().setCurrentItem(index, true);
                }
            }
            mPageIndicator.invalidate();
            // Every add ends by notifying the subclass and refreshing the pager.
            onPanelsChanged();
            getWorkspaceAdapter().notifyDataSetChanged();
        }


        /**
         * @param newPanelConfigurationPositiont - позиция заменяемого фрагмента
         * @param panelConfiguration             - конфигурация нового фрагмента
         */
        public void replacePanel(int newPanelConfigurationPositiont, PanelConfiguration panelConfiguration) {

            //Создание нового фрагмента по конфигурации

            PanelFragment panel = PanelFragment.factory(panelConfiguration);
            // The replacement gets the same click listener. The old fragment is removed from the
            // fragment manager before its slot is overwritten. An out-of-range position throws
            // from fragments.get.
            panel.setClickListener(cellClickListener);
            //удаление заменяемого фрагмента
            getSupportFragmentManager().beginTransaction().remove(this.fragments.get(newPanelConfigurationPositiont)).commit();

            //Обновление списка фрагментов
            this.fragments.set(newPanelConfigurationPositiont, panel);
            //Обновление адаптера для viewPager

            getWorkspace().setAdapter(this);

            // Re-setting the adapter above rebuilds the pages; the pager then jumps back to the
            // replaced position without animation.
            getWorkspace().setCurrentItem(newPanelConfigurationPositiont);
            onPanelsChanged();

        }


        List<PanelConfiguration> getPanelConfigurations() {
            // Returns a new list of configurations in page order. It can contain nulls if a
            // fragment holds none, which setIndicatorValue skips.
            List<PanelConfiguration> result = new ArrayList<PanelConfiguration>(getCount());
            for (int i = 0; i < fragments.size(); i++) {
                result.add(fragments.get(i).getPanelConfiguration());
            }
            return result;
        }

        void setPanels(List<PanelConfiguration> wss) {
            // Appends in order through addPanel, so n configurations trigger n onPanelsChanged
            // calls and n refreshes.
            for (PanelConfiguration ws : wss)
                addPanel(ws);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // After the pager refresh, the focused view, if any, is redrawn.
            if (getCurrentFocus() != null)
                getCurrentFocus().invalidate();


        }

        public void remove(int position) {
            // The fragment is removed from the fragment manager before its list entry, then the
            // adapter is re-set so the pager rebuilds without that page.
            getSupportFragmentManager().beginTransaction().remove(this.fragments.get(position)).commit();
            this.fragments.remove(position);
            getWorkspace().setAdapter(this);
            mPageIndicator.invalidate();
        }
    }

}
