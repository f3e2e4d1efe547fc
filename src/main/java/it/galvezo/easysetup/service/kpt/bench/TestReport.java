/*
 * Records one named test's outcome as a list of DetailResult entries plus an overall result, which
 * starts as PASS and becomes FAIL once addDetail receives a FAIL.
 */
package it.galvezo.easysetup.service.kpt.bench;

import java.util.ArrayList;

public class TestReport {

    private String name;
    private DetailResult.Result result;
    private ArrayList<DetailResult> details;

    public TestReport(String name) {
        this.name = name;
        // A report with no details counts as passed.
        this.result = DetailResult.Result.PASS;
        this.details = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DetailResult.Result getResult() {
        return result;
    }

    public void setResult(DetailResult.Result result) {
        this.result = result;
    }

    public ArrayList<DetailResult> getDetails() {
        return details;
    }

    public void addDetail(String detail, DetailResult.Result result) {
        DetailResult detailResult = new DetailResult(detail, result);
        this.details.add(detailResult);
        // Only FAIL changes the overall result, so later non-FAIL details added here never restore
        // PASS.
        if(result ==  DetailResult.Result.FAIL) {
            this.result = result;
        }
    }
}
