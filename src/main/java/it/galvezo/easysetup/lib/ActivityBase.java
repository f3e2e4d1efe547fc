package it.galvezo.easysetup.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.core.exception.ExceptionHandler;
import it.galvezo.easysetup.service.kpt.AppSettingService;

/**
 * Base of the app's screens. It installs the crash-report handler and offers the small helpers the
 * screens share: alert dialogs, closing with an error, back handling, list sizing inside a scroll
 * view, scrolling, keyboard hiding and showing or hiding a section.
 */
public class ActivityBase extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen re-installs the handler, so the report is started from the newest one.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyKeepAwake(getWindow());
    }

    /** The app setting KEEP_AWAKE keeps the screen on while the app shows it. */
    static void applyKeepAwake(Window window) {
        if (App.getAppSettingService().read(AppSettingService.KEY_KEEP_AWAKE).getValue().equals(AppSettingService.VAL_KEEP_AWAKE.YES.toString())) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Leaves the screen. Subclasses override it to ask before losing changes; Back and the
     * layouts' goBack handler both come here.
     */
    protected void goBack() {
        finish();
    }

    /**
     * Click handler named by the layouts (android:onClick="goBack").
     */
    public void goBack(View view) {
        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void makeAlertDialog(int titleId, int messageId) {
        makeAlertDialog(getString(titleId), getString(messageId));
    }

    public void makeAlertDialog(int titleId, String message) {
        makeAlertDialog(getString(titleId), message);
    }

    public void makeAlertDialog(String title, int messageId) {
        makeAlertDialog(title, getString(messageId));
    }

    /**
     * Shows a dialog with the title, the message and an OK button that only closes it.
     */
    public void makeAlertDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .create()
                .show();
    }

    protected void closeWithError(int messageId) {
        closeWithError(getString(messageId));
    }

    /**
     * Shows a dialog that cannot be dismissed otherwise, whose OK closes the screen. It returns at
     * once: the caller's code goes on running until the user presses OK.
     */
    protected void closeWithError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.err_system)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Gives a list the height of all its rows and dividers, so that a list inside a ScrollView
     * shows every row instead of scrolling on its own. Call it again after the adapter changes.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        // Rows are measured at the list's width so wrapping text gets its real height. Before the
        // first layout the width is 0: the parent's or the screen's width is used instead.
        int width = listView.getWidth();
        if (width <= 0 && listView.getParent() instanceof View) {
            View parent = (View) listView.getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        }
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        width = Math.max(0, width - listView.getPaddingLeft() - listView.getPaddingRight());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A fresh row each time: adapters that keep their row views must not see one reused
            // here for another position.
            View row = adapter.getView(i, null, listView);
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new ListView.LayoutParams(
                        ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, heightSpec);
            totalHeight += row.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int height = totalHeight
                + listView.getDividerHeight() * Math.max(0, count - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Scrolls the view with that id back to its top once the pending layout is done. A missing
     * view is ignored.
     */
    public void scrollToTop(int scrollViewId) {
        final View view = findViewById(scrollViewId);
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(0, 0);
            }
        });
    }

    /**
     * Scrolls the view with that id to the end of its content once the pending layout is done. A
     * missing view is ignored.
     */
    public void scrollToBottom(int scrollViewId) {
        final View view = findViewById(scrollViewId);
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view instanceof ScrollView) {
                    ((ScrollView) view).fullScroll(View.FOCUS_DOWN);
                } else if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                    View content = ((ViewGroup) view).getChildAt(0);
                    int bottom = content.getBottom() + view.getPaddingBottom() - view.getHeight();
                    view.scrollTo(0, Math.max(0, bottom));
                }
            }
        });
    }

    /**
     * Hides the soft keyboard, whichever view holds the focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focused = getCurrentFocus();
        View target = focused != null ? focused : getWindow().getDecorView();
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /**
     * Shows a section, letting the screen animate the change. The view is VISIBLE on return.
     */
    public void expandView(View view) {
        animateNextLayout();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides a section and frees its space, letting the screen animate the change. The view is GONE
     * on return.
     */
    public void collapseView(View view) {
        animateNextLayout();
        view.setVisibility(View.GONE);
    }

    private void animateNextLayout() {
        // The transition runs on the screen's content, so the views below the section slide too.
        View root = findViewById(android.R.id.content);
        if (root instanceof ViewGroup && root.isLaidOut()) {
            TransitionManager.beginDelayedTransition((ViewGroup) root);
        }
    }
}
