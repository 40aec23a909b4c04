/*
 * Builds report text in a StringBuilder; the result is one fixed Unicode-escaped string, the same
 * for every Report given.
 */
package ir.pritevel.hesabdarplus;

import ir.pritevel.hesabdarplus.content.Report;

public class ReportGenerator {

    public static String getReport(Report pattern){

        StringBuilder result = new StringBuilder();
        result.append("\u0647\u0632\u06cc\u0646\u0647\u200c\u0647\u0627\u06cc");
        return result.toString();
    }
}
