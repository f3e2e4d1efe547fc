package it.galvezo.easysetup.service.kpt;

/**
 * One admitted value of a TTFM menu: the index the instrument uses for it, the label exactly as
 * shown on its LCD, and an optional app string resource (0 when there is none).
 */
public class TtfmMenuValue {
    private int index;
    private String label;
    private int appLabelResourceId;

    public TtfmMenuValue(int index, String label, int appLabelResourceId) {
        this.index = index;
        this.label = label;
        this.appLabelResourceId = appLabelResourceId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getAppLabelResourceId() {
        return appLabelResourceId;
    }

    public void setAppLabelResourceId(int appLabelResourceId) {
        this.appLabelResourceId = appLabelResourceId;
    }

    @Override
    public String toString() {
        return label;
    }
}
