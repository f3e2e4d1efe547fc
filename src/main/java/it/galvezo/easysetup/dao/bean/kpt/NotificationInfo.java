/*
 * Models a user-facing notification: a numeric code, a severity level, label and description text,
 * a hidden flag and a list of actions, each pairing a code with a label. Texts can be passed
 * directly or as Android string resource ids, which are resolved at construction through the
 * application context, so that context must already be available. Every constructor ends in the
 * five-argument one, which starts the action list empty; actions are then appended with addAction.
 */
package it.galvezo.easysetup.dao.bean.kpt;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;

import java.util.ArrayList;

public class NotificationInfo {

    public enum Level {
        ERROR,
        WARNING,
        INFO
    }

    /**
     * Non-static inner class: outside NotificationInfo it needs an enclosing instance
     * (notification.new Action(...)), or the addAction(code, label) overloads can build it
     * instead.
     */
    public class Action {
        private int code;
        private String label;

        /**
         * Resolves the resource string immediately, so the label is fixed in the resources active
         * at construction.
         */
        public Action(int code, int resId) {
            this(code, App.getContext().getString(resId));
        }

        public Action(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    private int code;
    private Level level;
    private String label;
    private String description;
    private boolean hidden;
    private ArrayList<Action> actions;

    /**
     * Constructors without a description use an empty string, and hidden defaults to false unless
     * passed.
     */
    public NotificationInfo(int code, Level level, String label) {
        this(code, level, label, "", false);
    }

    public NotificationInfo(int code, Level level, String label, boolean hidden) {
        this(code, level, label, "", hidden);
    }

    public NotificationInfo(int code, Level level, String label, String description) {
        this(code, level, label, description, false);
    }

    public NotificationInfo(int code, Level level, int resId) {
        this(code, level, App.getContext().getString(resId), "", false);
    }

    public NotificationInfo(int code, Level level, int resId, boolean hidden) {
        this(code, level, App.getContext().getString(resId), "", hidden);
    }

    public NotificationInfo(int code, Level level, int labelResId, int descriptionResId) {
        this(code, level, App.getContext().getString(labelResId), App.getContext().getString(descriptionResId), false);
    }

    public NotificationInfo(int code, Level level, int labelResId, int descriptionResId, boolean hidden) {
        this(code, level, App.getContext().getString(labelResId), App.getContext().getString(descriptionResId), hidden);
    }

    public NotificationInfo(int code, Level level, String label, String description, boolean hidden) {
        this.code = code;
        this.level = level;
        this.label = label;
        this.description = description;
        this.hidden = hidden;
        // Each notification starts with its own empty list, so addAction never meets null.
        this.actions = new ArrayList<>();
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void addAction(int code, String label) {
        Action action = new Action(code, label);
        actions.add(action);
    }

    public void addAction(int code, int resId) {
        Action action = new Action(code, resId);
        actions.add(action);
    }

    public int getCode() {
        return code;
    }

    public Level getLevel() { return level; }

    public String getLabel() { return label; }

    public String getDescription() { return description; }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Returns the live list, not a copy: changes made through it alter this notification's
     * actions.
     */
    public ArrayList<Action> getActions() {
        return actions;
    }

    /**
     * Only ERROR gets the error icon; WARNING and INFO fall through to the warning icon, as would
     * any other level.
     */
    public int getIcoResource() {
        switch (getLevel()) {
            case ERROR:
                return R.drawable.ico32_error;
            case WARNING:
            case INFO:
            default:
                return R.drawable.ico32_warning;
        }
    }

    /**
     * hide and show only flip the flag that the constructors' hidden argument sets initially.
     */
    public void hide() {
        hidden = true;
    }

    public void show() {
        hidden = false;
    }

}
