package it.galvezo.easysetup.service.kpt.bench;

/**
 * One line of a test report: a description and its outcome. LOG lines only carry information and
 * do not count as a check.
 */
public class DetailResult {

    private String detail;
    private Result result;

    public DetailResult(String detail, Result result) {
        this.detail = detail;
        this.result = result;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public enum Result {
        PASS,
        FAIL,
        SKIP,
        LOG
    }
}
