/*
 * Creates the list and container widgets as the JavaScript side would, answers the adapter queries
 * they make through Engine.answer, and checks both the resulting Android views and the callbacks
 * in Engine.callbacks. Adapter queries such as getCount and getView reach the engine by name, so a
 * test registers its answers before placing the widget, and rows builds the item views. Widgets go
 * into the running activity through place and get their sizes from layout. Animated work such as
 * page changes and drawer moves is driven to its end by idleAndLayoutUntil, which idles, lays out
 * and draws the window.
 */
package com.obtenix.android.dgn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenix.stub.engine.Engine;
import com.obtenix.stub.engine.ShadowJavaScriptUiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The container and list widgets, created and fed as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class PortableUiContainersTest extends RunningJavaScriptUi
{
    /** The JavaScript side's item views: a text view a position, "index recycledId" -> view. */
    private static Function<Object, Object> rows(int height)
    {
        // The function is registered as the engine's answer and called with the request's data,
        // once for each item asked for.
        return data ->
        {
            // Only the first space-separated field, the position, is used; the recycled id is
            // ignored.
            int index = Integer.parseInt(String.valueOf(data).split(" ")[0]);
            PortableUiTextView row = ShadowJavaScriptUiContext.createView(PortableUiTextView.class);
            row.setText("Row " + index);
            // setListViewItemHeight is reached by reflection; it fixes the height the list lays
            // the row out with, 40 in the checks below.
            ReflectionHelpers.callStaticMethod(JavaScriptUi.class, "setListViewItemHeight",
                    ClassParameter.from(View.class, row), ClassParameter.from(int.class, height));
            return row;
        };
    }

    @Test
    public void listViewTakesItsItemsFromTheJavaScriptAdapterAndScrolls()
    {
        // Every list query is answered before the list exists: 30 items, all of view type 0, each
        // built by rows.
        Engine.answer("_PortableUiListViewAdapter_getCount", 30);
        Engine.answer("_PortableUiListViewAdapter_getItemViewType", 0);
        Engine.answer("_PortableUiListViewAdapter_getView", rows(40));
        PortableUiListView list = place(PortableUiListView.class, 0, 0, 200, 200);
        PortableUiListView.PortableUiListViewProxy proxy = (PortableUiListView.PortableUiListViewProxy) list.getPortableUiViewProxy();
        // Asks the list to reload from its JavaScript adapter, which is where the answers above
        // are used.
        ReflectionHelpers.callStaticMethod(JavaScriptUi.class, "requestListViewUpdate", ClassParameter.from(AbsListView.class, list));
        layout();
        assertEquals(30, list.getCount());
        assertEquals("Row 0", ((TextView) list.getChildAt(0)).getText().toString());
        // The height set through rows wins over the text's own height.
        assertEquals(40, list.getChildAt(0).getHeight());

        proxy.View_ScrollToBottom();
        // Scrolling to the bottom goes to the last position, 30 less 1.
        assertEquals(29, shadowOf((ListView) list).getSmoothScrolledPosition());
        proxy.View_ScrollToVerticalOffset(99);
        // An offset of 99 also lands on the last position, 29.
        assertEquals(29, shadowOf((ListView) list).getSmoothScrolledPosition());
        proxy.View_ScrollToPosition(7);
        assertEquals(7, shadowOf((ListView) list).getSmoothScrolledPosition());
        proxy.View_ScrollToTop();
        assertEquals(0, shadowOf((ListView) list).getSmoothScrolledPosition());
        // Only checked not to throw.
        proxy.View_ListView_FlashScrollIndicators();
    }

    @Test
    public void gridViewScrollsWhereItIsAskedAndKeepsItsPadding()
    {
        // The grid is given no update call; laying it out is enough to read its 12 items.
        Engine.answer("_PortableUiGridViewAdapter_getCount", 12);
        Engine.answer("_PortableUiGridViewAdapter_getView", rows(40));
        PortableUiGridView grid = place(PortableUiGridView.class, 0, 0, 200, 200);
        PortableUiGridView.PortableUiGridViewProxy proxy = (PortableUiGridView.PortableUiGridViewProxy) grid.getPortableUiViewProxy();
        layout();
        assertEquals(12, grid.getCount());

        proxy.View_ScrollGridToBottom();
        // 11 is the last of the 12 positions.
        assertEquals(11, shadowOf(grid).getSmoothScrolledPosition());
        proxy.View_ScrollGridToVerticalOffset(5);
        assertEquals(5, shadowOf(grid).getSmoothScrolledPosition());
        proxy.View_ScrollGridToVerticalOffset(40);
        // Grid offsets become positions held at the last index: 5 stayed 5, while 40 is cut to 11.
        assertEquals(11, shadowOf(grid).getSmoothScrolledPosition());
        proxy.View_ScrollGridToTop();
        assertEquals(0, shadowOf(grid).getSmoothScrolledPosition());

        proxy.View_SetTopPadding(16);
        proxy.View_SetBottomPadding(24);
        assertEquals(16, grid.getPaddingTop());
        assertEquals(24, grid.getPaddingBottom());
        // The padding comes with clipping turned off, so items may draw into the padded area as
        // they scroll.
        assertFalse(grid.getClipToPadding());
    }

    @Test
    public void spinnerShowsItsItemsAndReportsTheSelection()
    {
        Engine.answer("_PortableUiSpinnerViewAdapter_getCount", 3);
        Engine.answer("_PortableUiSpinnerViewAdapter_getView", rows(40));
        PortableUiSpinnerView spinner = place(PortableUiSpinnerView.class, 0, 0, 200, 40);
        // Like the list, the spinner is told to reload through a JavaScriptUi method reached by
        // reflection.
        ReflectionHelpers.callStaticMethod(JavaScriptUi.class, "requestSpinnerViewUpdate", ClassParameter.from(AbsSpinner.class, spinner));
        layout();
        assertEquals(3, spinner.getCount());
        spinner.setSelection(2);
        // The selection reaches JavaScript through the main looper, so it is idled before the
        // check.
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.callbacks.toString().contains("_PickerControlViewProxy_OnItemSelected 2"));
    }

    @Test
    public void scrollViewsHoldTheirChildrenInAContentContainerAndScroll()
    {
        PortableUiScrollView scroll = place(PortableUiScrollView.class, 0, 0, 100, 100);
        PortableUiScrollView.PortableUiScrollViewProxy proxy = (PortableUiScrollView.PortableUiScrollViewProxy) scroll.getPortableUiViewProxy();
        // Placed through the scroll proxy, the child goes into the content container that is the
        // scroll view's first child, not into the scroll view itself.
        PortableUiView tall = place(PortableUiView.class, proxy, 0, 0, 100, 400);
        assertSame(scroll.getChildAt(0), tall.getParent());
        // Offsets come in pixels.
        proxy.View_ScrollToVerticalOffset(50);
        // The offset of 50 is applied as given.
        assertEquals(50, scroll.getScrollY());
        proxy.View_ScrollToBottom();
        // The expected bottom is written as 800 minus 200, twice the 400 content height and 100
        // view height passed to place.
        assertEquals(800 - 200, scroll.getScrollY());
        proxy.View_ScrollToTop();
        assertEquals(0, scroll.getScrollY());
        proxy.View_SetScrollingEnabled(0);
        // With scrolling turned off the view does not take a move from its children.
        assertFalse(scroll.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0)));
        // A drag over content that takes no touch leaves it where it is.
        touch(scroll, MotionEvent.ACTION_DOWN, 100, 180);
        touch(scroll, MotionEvent.ACTION_MOVE, 100, 100);
        touch(scroll, MotionEvent.ACTION_MOVE, 100, 20);
        touch(scroll, MotionEvent.ACTION_UP, 100, 20);
        assertEquals(0, scroll.getScrollY());

        PortableUiHorizontalScrollView wide = place(PortableUiHorizontalScrollView.class, 0, 120, 100, 50);
        PortableUiHorizontalScrollView.PortableUiHorizontalScrollViewProxy wideProxy = (PortableUiHorizontalScrollView.PortableUiHorizontalScrollViewProxy) wide.getPortableUiViewProxy();
        place(PortableUiView.class, wideProxy, 0, 0, 300, 50);
        wideProxy.View_ScrollToHorizontalOffset(20);
        assertEquals(20, wide.getScrollX());
        wideProxy.View_ScrollToRight();
        // The same rule sideways: 600 minus 200, twice the 300 content width and 100 view width.
        assertEquals(600 - 200, wide.getScrollX());
        wideProxy.View_ScrollToLeft();
        assertEquals(0, wide.getScrollX());
    }

    @Test
    public void pagedScrollViewTakesItsPagesFromTheJavaScriptSide()
    {
        Engine.answer("_PortableUiPagedHorizontalScrollViewAdapter_getCount", 3);
        Engine.answer("_PortableUiPagedHorizontalScrollViewAdapter_instantiateItem", rows(40));
        PortableUiPagedHorizontalScrollView pager = place(PortableUiPagedHorizontalScrollView.class, 0, 0, 100, 100);
        PortableUiPagedHorizontalScrollView.PortableUiPagedHorizontalScrollViewProxy proxy =
                (PortableUiPagedHorizontalScrollView.PortableUiPagedHorizontalScrollViewProxy) pager.getPortableUiViewProxy();
        // Asks the pager to read its page count and pages from the adapter answers above.
        proxy.View_PagedHorizontalScrollViewUpdate();
        layout();
        assertEquals(3, ((ViewPager) pager).getAdapter().getCount());
        // Page 0 was built by asking JavaScript to instantiate it.
        assertTrue(Engine.callbacks.toString().contains("_PortableUiPagedHorizontalScrollViewAdapter_instantiateItem 0"));
        proxy.View_PagedHorizontalScrollViewSetCurrentPage(2);
        assertEquals(2, ((ViewPager) pager).getCurrentItem());
        // Setting the page also reports the selection to JavaScript.
        assertTrue(Engine.callbacks.toString().contains("_PortableUiPagedHorizontalScrollViewAdapter_onPageSelected 2"));
        // ViewPager keeps only the pages next to the current one by default, so moving to page 2
        // lets page 0 go once the scroll has run.
        idleAndLayoutUntil(() -> Engine.callbacks.toString().contains("_PortableUiPagedHorizontalScrollViewAdapter_destroyItem 0"));
    }

    @Test
    public void relativeLayoutAndDrawerLayoutHoldTheirChildren()
    {
        PortableUiRelativeLayoutView relative = place(PortableUiRelativeLayoutView.class, 0, 0, 100, 100);
        PortableUiView child = ShadowJavaScriptUiContext.createView(PortableUiView.class);
        // Adding through the proxy puts the child straight into the relative layout.
        child.getPortableUiViewProxy().View_AddToParent(relative.getPortableUiViewProxy());
        assertSame(relative, child.getParent());

        PortableUiDrawerLayoutView drawerLayout = place(PortableUiDrawerLayoutView.class, 0, 0, 300, 300);
        PortableUiDrawerLayoutView.PortableUiDrawerLayoutViewProxy proxy = (PortableUiDrawerLayoutView.PortableUiDrawerLayoutViewProxy) drawerLayout.getPortableUiViewProxy();
        PortableUiView content = ShadowJavaScriptUiContext.createView(PortableUiView.class);
        PortableUiView drawer = ShadowJavaScriptUiContext.createView(PortableUiView.class);
        proxy.View_AddContentContainer(content.getPortableUiViewProxy());
        proxy.View_AddDrawer(drawer.getPortableUiViewProxy());
        // A drawer added through the proxy opens from the start edge.
        assertEquals(Gravity.START, ((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity);
        layout();
        proxy.View_OpenDrawer();
        // Opening animates, so the loop runs until JavaScript hears that the drawer opened.
        idleAndLayoutUntil(() -> Engine.callbacks.toString().contains("_OnDrawerOpened"));
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
        proxy.View_CloseDrawer();
        idleAndLayoutUntil(() -> Engine.callbacks.toString().contains("_OnDrawerClosed"));
    }

    private void idleAndLayoutUntil(BooleanSupplier condition)
    {
        // At most 100 rounds of 20 ms idle, layout and draw; the condition is checked before each
        // round.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            layout();
            // Drawing runs the views' scroll animations on.
            m_activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888)));
        }
        // Fails the test if the condition never came true.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void webViewLoadsReportsItsPagesAndBridgesJsonToTheJavaScriptSide()
    {
        PortableUiWebView web = place(PortableUiWebView.class, 0, 0, 200, 200);
        PortableUiWebView.PortableUiWebViewProxy proxy = (PortableUiWebView.PortableUiWebViewProxy) web.getPortableUiViewProxy();
        proxy.View_LoadHtmlString("<p>Hello</p>");
        // The HTML string is handed to the web view as data.
        assertEquals("<p>Hello</p>", shadowOf((WebView) web).getLastLoadData().data);
        // Pages load: the web engine calls the client back.
        shadowOf((WebView) web).performSuccessfulPageLoadClientCallbacks();
        proxy.View_LoadWebPage("http://127.0.0.1:8080/index.html");
        assertEquals("http://127.0.0.1:8080/index.html", shadowOf((WebView) web).getLastLoadedUrl());
        // The page load callbacks reach JavaScript through the main looper.
        ShadowLooper.idleMainLooper();
        String callbacks = Engine.callbacks.toString();
        assertTrue(callbacks.contains("_OnPageLoadStarted"));
        assertTrue(callbacks.contains("_OnPageLoadFinished"));

        // Links with the mobiledgn scheme and sendjson host are taken over: true keeps the web
        // view from loading them, and the URL-encoded data parameter goes to JavaScript.
        assertTrue(shadowOf((WebView) web).getWebViewClient().shouldOverrideUrlLoading(web, "mobiledgn://sendjson?data=%7B%22a%22%3A1%7D"));
        ShadowLooper.idleMainLooper();
        // Only the decoded JSON after a space is checked, not the callback name in front of it.
        assertTrue(Engine.callbacks.toString().contains(" {\"a\":1}"));
        // Any other link gives false, so the web view loads it itself.
        assertFalse(shadowOf((WebView) web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
    }
}
