/*
 * Carries out one arithmetic operation on two typed numbers when a dialog choice is clicked, and
 * writes either the result or a fixed message into the result view.
 */
package app.reader;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import top.valdera.watch.WatchActivity;

import kotlin.jvm.internal.Intrinsics;


public final class CalculatorClickListener implements DialogInterface.OnClickListener {
    public final EditText firstInput;
    public final EditText secondInput;
    public final TextView resultView;

    public CalculatorClickListener(EditText firstInput, EditText secondInput, TextView resultView) {
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.resultView = resultView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int defaultIndex = WatchActivity.DEFAULT_INDEX;
        Double op1 = null;
        Double op2 = null;
        double result = 0.0;
        String input1 = firstInput.getText().toString();
        Intrinsics.checkNotNullParameter(input1, "<this>");
        try {
            Double op;
            if (kotlin.text.StringsKt.toDoubleOrNull(input1) != null) {
                op = Double.parseDouble(input1);
            } else {
                op = null;
            }
            op1 = op;
        } catch (NumberFormatException unused) {
            op1 = null;
        }
        String input2 = secondInput.getText().toString();
        Intrinsics.checkNotNullParameter(input2, "<this>");
        try {
            if (kotlin.text.StringsKt.toDoubleOrNull(input2) != null) {
                op2 = Double.parseDouble(input2);
            }
        } catch (NumberFormatException unused2) {
            op2 = null;
        }
        String resultString = "请输入有效数字";
        // If either input fails to parse, the fixed prompt message is shown.
        if (op1 != null && op2 != null) {
            // which selects the operation: 0 add, 1 subtract, 2 multiply, otherwise divide
            if (which == 0) {
                result = op1 + op2;
            } else if (which == 1) {
                result = op1 - op2;
            } else if (which == 2) {
                result = op1 * op2;
            } else {
                result = op1 / op2;
            }
            // Infinite and NaN results fail this test. 1/0 gives Infinity, 0/0 gives NaN whose
            // comparison is false, and 1e308 times 10 overflows to Infinity, so all three show the
            // error message.
            if (Math.abs(result) <= Double.MAX_VALUE) {
                resultString = String.valueOf(result);
            } else {
                resultString = "无法计算：除零或数值超出范围";
            }
        }
        resultView.setText(resultString);
    }
}
