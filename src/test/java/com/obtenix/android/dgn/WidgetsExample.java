/*
 * Builds one sample of every PortableUi widget type in the running back stage, the way the engine
 * creates them, lays them out on a three-column grid, saves a screenshot through AppHost and
 * prints the widget count and Engine's report. Adapter-backed widgets ask the engine for their
 * counts and rows, so those answers are registered with Engine before any widget is added. Each
 * add call places its widget in the next cell and advances m_next, which ends up as the printed
 * count. Several looper and layout rounds run before the screenshot is taken.
 */
package com.obtenix.android.dgn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.obtenix.android.map.AppHost;
import com.obtenix.android.map.MapMobileBackStageActivity;
import com.obtenix.stub.engine.Engine;
import com.obtenix.stub.engine.ShadowJavaScriptUiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Function;

/**
 * An example of the engine's part: in the running back stage it creates each PortableUi widget
 * type as the engine's JavaScript runtime does, gives it sample content, saves a screenshot
 * (target/widgets.png) and prints the callbacks the widgets made.
 * Run: mvn -q test -Dtest=WidgetsExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsExample
{
    /**
     * The back stage's default view context container; every widget from add goes under it.
     */
    private PortableUiViewProxy m_root;
    /**
     * Index of the next grid cell; at the end, the number of widgets placed by add.
     */
    private int m_next = 0;

    /** Creates a widget and places it in the next cell of a three-column grid of 100 x 70 points. */
    private <T extends IPortableUiView> T add(Class<T> widget, int backgroundRgba)
    {
        T view = ShadowJavaScriptUiContext.createView(widget);
        PortableUiViewProxy proxy = view.getPortableUiViewProxy();
        proxy.View_AddToParent(m_root);
        // Cell n sits at column n % 3 and row n / 3, 105 points across and 56 down from a 5 point
        // margin: n = 4 goes to left 110, top 61, and each 100 x 50 cell leaves gaps of 5 and 6
        // points.
        proxy.View_LayoutSetFixedLeftPosition(5 + (m_next % 3) * 105);
        proxy.View_LayoutSetFixedTopPosition(5 + (m_next / 3) * 56);
        proxy.View_LayoutSetFixedWidth(100);
        proxy.View_LayoutSetFixedHeight(50);
        // RGBA, alpha in the low byte: 0xFFFFFFFF is opaque white.
        proxy.View_SetBackgroundColor(backgroundRgba);
        // Only a request; the layout rounds at the end of run do the work.
        proxy.View_LayoutRequestUpdate();
        m_next++;
        return view;
    }

    /**
     * Makes an adapter answer that creates a text view labelled with the prefix and the first
     * space-separated word of the request data: data "3 more" gives "List row 3", and null data
     * gives the word "null".
     */
    private static Function<Object, Object> labels(String prefix)
    {
        return data ->
        {
            PortableUiTextView label = ShadowJavaScriptUiContext.createView(PortableUiTextView.class);
            label.setText(prefix + " " + String.valueOf(data).split(" ")[0]);
            return label;
        };
    }

    @Test
    public void run() throws Exception
    {
        MapMobileBackStageActivity backStage = AppHost.startBackStage(new Intent(Intent.ACTION_MAIN), false).get();
        m_root = ((IPortableUiView) backStage.getJavaScriptUiContext().getDefaultViewContext().getView()).getPortableUiViewProxy();
        // Callbacks recorded while the back stage started are dropped before the widgets are made.
        Engine.callbacks.clear();
        // Registered before the adapter-backed widgets exist, so their first requests already get
        // 5 list rows, 4 grid cells, 3 choices and 2 pages.
        Engine.answer("_PortableUiListViewAdapter_getCount", 5);
        Engine.answer("_PortableUiListViewAdapter_getView", labels("List row"));
        Engine.answer("_PortableUiGridViewAdapter_getCount", 4);
        Engine.answer("_PortableUiGridViewAdapter_getView", labels("Cell"));
        Engine.answer("_PortableUiSpinnerViewAdapter_getCount", 3);
        Engine.answer("_PortableUiSpinnerViewAdapter_getView", labels("Choice"));
        Engine.answer("_PortableUiPagedHorizontalScrollViewAdapter_getCount", 2);
        Engine.answer("_PortableUiPagedHorizontalScrollViewAdapter_instantiateItem", labels("Page"));

        add(PortableUiView.class, 0x1F4E79FF);
        PortableUiTextView text = add(PortableUiTextView.class, 0xFFFFFFFF);
        text.setText("Text");
        ((PortableUiTextView.PortableUiTextViewProxy) text.getPortableUiViewProxy()).View_SetFontWeightAndStyle(2, 0);
        add(PortableUiEditTextView.class, 0xFFFFFFFF).setText("Edit me");
        ((PortableUiImageView.PortableUiImageViewProxy) add(PortableUiImageView.class, 0xEEEEEEFF).getPortableUiViewProxy()).View_SetResourcePath("eye_look_right_48.png", "{}");
        PortableUiIconView icon = add(PortableUiIconView.class, 0xEEEEEEFF);
        ((PortableUiIconView.PortableUiIconViewProxy) icon.getPortableUiViewProxy()).View_SetIconColor(0xFFC0392B);
        ((PortableUiIconView.PortableUiIconViewProxy) icon.getPortableUiViewProxy()).View_SetResourcePath("ico_play.png", "{}");
        ((PortableUiFile.PortableUiFileProxy) add(PortableUiFile.class, 0xDDDDDDFF).getPortableUiViewProxy()).View_SetAssetPath("javascript/default.js", "default.js");
        ((PortableUiSwitchView.PortableUiSwitchViewProxy) add(PortableUiSwitchView.class, 0xFFFFFFFF).getPortableUiViewProxy()).View_SetChecked(true);
        PortableUiSeekBarView seek = add(PortableUiSeekBarView.class, 0xFFFFFFFF);
        ((PortableUiSeekBarView.PortableUiSeekBarViewProxy) seek.getPortableUiViewProxy()).View_SetMaximumValue(10);
        ((PortableUiSeekBarView.PortableUiSeekBarViewProxy) seek.getPortableUiViewProxy()).View_SetCurrentValue(6);
        ((PortableUiProgressBarView.PortableUiProgressBarViewProxy) add(PortableUiProgressBarView.class, 0xFFFFFFFF).getPortableUiViewProxy()).View_ProgressBarSetProgress(70);
        ((PortableUiActivityIndicatorView.PortableUiActivityIndicatorViewProxy) add(PortableUiActivityIndicatorView.class, 0xFFFFFFFF).getPortableUiViewProxy()).View_ActivityIndicatorStartAnimating();
        PortableUiPageIndicatorView dots = add(PortableUiPageIndicatorView.class, 0x555555FF);
        ((PortableUiPageIndicatorView.PortableUiPageIndicatorViewProxy) dots.getPortableUiViewProxy()).View_PageIndicatorSetPageCount(4);
        ((PortableUiPageIndicatorView.PortableUiPageIndicatorViewProxy) dots.getPortableUiViewProxy()).View_PageIndicatorSetCurrentPage(1);
        ((PortableUiDatePickerView.PortableUiDatePickerViewProxy) add(PortableUiDatePickerView.class, 0xFFFFFFFF).getPortableUiViewProxy()).View_SetCurrentDate(15, 11, 2026);
        add(PortableUiListView.class, 0xFFF5E0FF);
        // The engine gives a grid its column width in pixels; with none, the grid lays out no cells.
        PortableUiGridView grid = add(PortableUiGridView.class, 0xE0F5FFFF);
        // 45 points turned into pixels by the proxy's density adjustment.
        grid.setColumnWidth(grid.getPortableUiViewProxy().getDensityAdjustedDimension(45));
        add(PortableUiSpinnerView.class, 0xFFFFFFFF);
        PortableUiScrollView scroll = add(PortableUiScrollView.class, 0xEEFFEEFF);
        // This child gets a parent but no fixed layout values, and is not counted in m_next.
        PortableUiTextView inScroll = ShadowJavaScriptUiContext.createView(PortableUiTextView.class);
        inScroll.setText("In a scroll view");
        inScroll.getPortableUiViewProxy().View_AddToParent(scroll.getPortableUiViewProxy());
        add(PortableUiHorizontalScrollView.class, 0xFFEEEEFF);
        ((PortableUiPagedHorizontalScrollView.PortableUiPagedHorizontalScrollViewProxy) add(PortableUiPagedHorizontalScrollView.class, 0xEEEEFFFF).getPortableUiViewProxy()).View_PagedHorizontalScrollViewUpdate();
        add(PortableUiRelativeLayoutView.class, 0xCCCCCCFF);
        ((PortableUiWebView.PortableUiWebViewProxy) add(PortableUiWebView.class, 0xFFFFFFFF).getPortableUiViewProxy()).View_LoadHtmlString("<p>Web view</p>");
        ((PortableUiDgnView.PortableUiDgnViewProxy) add(PortableUiDgnView.class, 0xD0D0D0FF).getPortableUiViewProxy()).View_SetViewIndex(0);
        add(PortableUiViewGroup.class, 0x8E44ADFF);
        // Last: a drawer layout takes the whole of its parent.
        PortableUiDrawerLayoutView drawerLayout = add(PortableUiDrawerLayoutView.class, 0xAAAAAAFF);
        // The drawer's content goes in through View_AddContentContainer, not View_AddToParent.
        PortableUiTextView content = ShadowJavaScriptUiContext.createView(PortableUiTextView.class);
        content.setText("Drawer layout");
        ((PortableUiDrawerLayoutView.PortableUiDrawerLayoutViewProxy) drawerLayout.getPortableUiViewProxy()).View_AddContentContainer(content.getPortableUiViewProxy());

        // Five rounds of running posted work and a full measure and layout at the decor's size, so
        // views created or changed during one pass, such as adapter rows, can be laid out by a
        // later one before the screenshot.
        for (int i = 0; i < 5; i++)
        {
            ShadowLooper.idleMainLooper();
            View decor = backStage.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        }
        AppHost.screenshot(backStage, "widgets");
        // m_next counts only widgets placed by add, 23 here; the scroll child and the drawer
        // content are left out.
        System.out.println("== widgets: " + m_next);
        System.out.println(Engine.report());
    }
}
