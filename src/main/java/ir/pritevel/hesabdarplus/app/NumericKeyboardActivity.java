/*
 * Runs an on-screen calculator that lets the user type an amount, optionally evaluate an
 * expression, and hand the value back to the caller as the string extra "Value" with RESULT_OK.
 * The display TextView is the only store of the expression. It holds whitespace-separated tokens,
 * with each operator padded as " X " and '/' typed as the decimal separator. After every change,
 * formatLastToken regroups the last number with commas. onClick routes each key to setDisplay,
 * clear or calculate, and the calculated flag decides whether the next digit starts a fresh
 * number. Button sizes and fonts are fixed once, on the first resize of the equals button, when
 * real sizes are known.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class NumericKeyboardActivity extends BaseActivity implements View.OnClickListener{

    static final int KEYCODE_OPTIONS = -100;

    private String activityName;

    private boolean fontSet = false;
    /**
     * True while the display holds a just-computed result; the next digit or decimal key then
     * replaces it, while operator keys continue from it. It is saved and restored together with
     * the display text.
     */
    private boolean calculated = false;

    private HorizontalScrollView displayScroller;
    private TextView numDisplay;
    /**
     * Indexes 0–9 are the digits, 10 types the separator '/', 11 empties the display, 12–15 are ÷,
     * ×, − and +, and 16 is equals; onClick and SetSizes rely on this order as set in init.
     */
    private MyButton[] calcButton;
    private LinearLayout numClear;
    /**
     * Holds the last toast shown, which is cancelled before a new one appears so that messages do
     * not pile up.
     */
    private Toast mToast;

    String number = "";
    /**
     * isOperator and calculate compare tokens against exactly these characters, so the display
     * must use them and nothing else.
     */
    final static char PLUS_SIGN = '+';
    final static char MINUS_SIGN = '-';
    final static char DIVISION_SIGN = '÷';
    final static char MULTIPLY_SIGN = '×';

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.numeric_keyboard);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_numeric_pad));

        activityName = Locale.getString(this, R.string.new_amount);
        ActionbarTitle mTitle = new ActionbarTitle();
        mTitle.title1 = activityName;
        setTitle(mTitle);

        calcButton = new MyButton[17];
        init();
        for (int i = 0; i < 17; i++) {
            calcButton[i].setOnClickListener(this);
        }
        numClear.setOnClickListener(this);

        // Sizing happens on resize because button sizes are only known after layout; fontSet
        // limits SetFont and SetSizes to the first resize of each activity instance.
        calcButton[16].SetOnResizeListener(new MyOnResizeListener() {
            @Override
            public void OnResize(int id, int xNew, int yNew, int xOld, int yOld) {
                super.OnResize(id, xNew, yNew, xOld, yOld);
                if (!fontSet) {
                    SetFont();
                    SetSizes();
                }
            }
        });

        // The restored text was saved already grouped, so it is set directly without
        // formatLastToken.
        if (savedInstanceState != null) {
            numDisplay.setText(savedInstanceState.getString("expression"));
            this.calculated = savedInstanceState.getBoolean("calculated");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("expression", numDisplay.getText().toString());
        outState.putBoolean("calculated", this.calculated);
    }

    private void init() {
        numDisplay = (TextView) findViewById(R.id.num_display);
        displayScroller = (HorizontalScrollView) findViewById(R.id.dispaly_scroller);

        calcButton[0] = (MyButton) findViewById(R.id.num_0);
        calcButton[1] = (MyButton) findViewById(R.id.num_1);
        calcButton[2] = (MyButton) findViewById(R.id.num_2);
        calcButton[3] = (MyButton) findViewById(R.id.num_3);
        calcButton[4] = (MyButton) findViewById(R.id.num_4);
        calcButton[5] = (MyButton) findViewById(R.id.num_5);
        calcButton[6] = (MyButton) findViewById(R.id.num_6);
        calcButton[7] = (MyButton) findViewById(R.id.num_7);
        calcButton[8] = (MyButton) findViewById(R.id.num_8);
        calcButton[9] = (MyButton) findViewById(R.id.num_9);

        calcButton[10] = (MyButton) findViewById(R.id.num_dote);
        calcButton[11] = (MyButton) findViewById(R.id.num_percent);
        calcButton[12] = (MyButton) findViewById(R.id.num_divide);
        calcButton[13] = (MyButton) findViewById(R.id.num_multiply);
        calcButton[14] = (MyButton) findViewById(R.id.num_minus);
        calcButton[15] = (MyButton) findViewById(R.id.num_plus);
        calcButton[16] = (MyButton) findViewById(R.id.num_equal);

        numClear = (LinearLayout) findViewById(R.id.num_clear);
    }

    /**
     * Takes every height from button 11 and each column width from one operator key (11, 12, 13,
     * 14), so the digit keys line up with the operator columns.
     */
    private void SetSizes() {
        int col1Height = calcButton[11].getHeight();
        int col1Width = calcButton[11].getWidth();
        int col2Height = calcButton[11].getHeight();
        int col2Width = calcButton[12].getWidth();
        int col3Height = calcButton[11].getHeight();
        int col3Width = calcButton[13].getWidth();
        int col4Width = calcButton[14].getWidth();

        // Zero spans two columns, and plus and equals span two rows; for example, columns 90 px
        // wide and 80 px tall give a 180 px wide zero and 160 px tall plus and equals.
        int btn_zero_width = (col1Width + col2Width);
        int btn_plus_height = (col1Height * 2);

        calcButton[0].setWidth(btn_zero_width);
        calcButton[0].setHeight(col1Height);

        calcButton[1].setWidth(col1Width);
        calcButton[1].setHeight(col1Height);
        calcButton[2].setWidth(col2Width);
        calcButton[2].setHeight(col2Height);
        calcButton[3].setWidth(col3Width);
        calcButton[3].setHeight(col3Height);

        calcButton[4].setWidth(col1Width);
        calcButton[4].setHeight(col1Height);
        calcButton[5].setWidth(col2Width);
        calcButton[5].setHeight(col2Height);
        calcButton[6].setWidth(col3Width);
        calcButton[6].setHeight(col3Height);

        calcButton[7].setWidth(col1Width);
        calcButton[7].setHeight(col1Height);
        calcButton[8].setWidth(col2Width);
        calcButton[8].setHeight(col2Height);
        calcButton[9].setWidth(col3Width);
        calcButton[9].setHeight(col3Height);

        calcButton[10].setWidth(col3Width);
        calcButton[10].setHeight(col3Height);

        calcButton[15].setWidth(col4Width);
        calcButton[15].setHeight(btn_plus_height);

        calcButton[16].setWidth(col4Width);
        calcButton[16].setHeight(btn_plus_height);
    }

    private void SetFont() {
        numDisplay.setTypeface(Typefaces.get(getBaseContext(), "BTitrBd"));
        int i = 0;
        for (i = 0; i < 17; i++) {
            calcButton[i].setTypeface(Typefaces.get(getBaseContext(), "BTitrBd"));
        }
        int col1Height = calcButton[11].getHeight();
        int col1Width = calcButton[11].getWidth();

        float fontSize;

        // Pixel sizes step up with button 11's height, but any side under 50 px forces 14; for
        // example, 60 px wide and 80 px tall gives 30 px text on the display and all keys.
        if(col1Width <50 || col1Height < 50){
            fontSize = 14;
        }else if (col1Height >= 50 && col1Height <75) {
            fontSize = 20;
        } else if (col1Height >= 75 && col1Height <100) {
            fontSize = 30;
        } else if (col1Height >= 100 && col1Height <130) {
            fontSize = 40;
        } else if (col1Height >= 130) {
            fontSize = 50;
        } else {
            fontSize = 14;
        }
        numDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        for (i = 0; i < 17; i++) {
            calcButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        // Setting the flag stops the resize listener from repeating the font and size work.
        this.fontSet = true;
    }

    /**
     * Null empties the display with no formatting; any other value replaces or appends text, and
     * then the last number is regrouped.
     */
    private void setDisplay(String value, boolean append) {
        if(value == null){
            numDisplay.setText("");
        }else {
            if (!append) {
                numDisplay.setText(value);
            } else {
                numDisplay.append(value);
            }
            formatLastToken();
        }
    }

    private String getDisplayText() {
        return numDisplay.getText().toString();
    }

    /**
     * Splits the display on whitespace and keeps only the last token. An operator token is left as
     * it is; otherwise the token's commas are stripped and reinserted by groupDigits, so "1,2345"
     * becomes "12,345". An empty display yields an empty token and stays empty.
     */
    private void formatLastToken(){
        String disp = getDisplayText();
        StringTokenizer exp = new StringTokenizer(disp);
        int count = exp.countTokens();

        String tok = "";
        for(int i=0; i<count; i++){
            tok = exp.nextToken();
        }
        if(!isOperator(tok)){
            String formated = groupDigits(tok.replace(",", ""));
            // Only the trailing characters of the last token are rewritten, so earlier numbers
            // keep their grouping.
            numDisplay.setText(disp.substring(0, disp.length() - tok.length()) + formated);
        }
    }

    @Override
    public void onClick(View view) {
        // Each digit key replaces a just-computed result and clears calculated; otherwise it
        // appends the digit and scrolls to the end.
        if (view == calcButton[0]) {
            if (this.calculated) {
                this.setDisplay("0", false);
                this.calculated = false;
            } else {
                this.setDisplay("0", true);
                scrollRight();
            }
        } else if (view == calcButton[1]) {
            if (this.calculated) {
                this.setDisplay("1", false);
                this.calculated = false;
            } else {
                this.setDisplay("1", true);
                scrollRight();
            }
        } else if (view == calcButton[2]) {
            if (this.calculated) {
                this.setDisplay("2", false);
                this.calculated = false;
            } else {
                this.setDisplay("2", true);
                scrollRight();
            }
        } else if (view == calcButton[3]) {
            if (this.calculated) {
                this.setDisplay("3", false);
                this.calculated = false;
            } else {
                this.setDisplay("3", true);
                scrollRight();
            }
        } else if (view == calcButton[4]) {
            if (this.calculated) {
                this.setDisplay("4", false);
                this.calculated = false;
            } else {
                this.setDisplay("4", true);
                scrollRight();
            }
        } else if (view == calcButton[5]) {
            if (this.calculated) {
                this.setDisplay("5", false);
                this.calculated = false;
            } else {
                this.setDisplay("5", true);
                scrollRight();
            }
        } else if (view == calcButton[6]) {
            if (this.calculated) {
                this.setDisplay("6", false);
                this.calculated = false;
            } else {
                this.setDisplay("6", true);
                scrollRight();
            }
        } else if (view == calcButton[7]) {
            if (this.calculated) {
                this.setDisplay("7", false);
                this.calculated = false;
            } else {
                this.setDisplay("7", true);
                scrollRight();
            }
        } else if (view == calcButton[8]) {
            if (this.calculated) {
                this.setDisplay("8", false);
                this.calculated = false;
            } else {
                this.setDisplay("8", true);
                scrollRight();
            }
        } else if (view == calcButton[9]) {
            if (this.calculated) {
                this.setDisplay("9", false);
                this.calculated = false;
            } else {
                this.setDisplay("9", true);
                scrollRight();
            }
        } else if (view == calcButton[10]) {
            // After a result, the separator starts a new number as "/"; otherwise it is appended
            // only when the number being typed has none yet.
            if (this.calculated) {
                this.setDisplay("/", false);
                this.calculated = false;
            } else {
                if(!doteExist()) {
                    this.setDisplay("/", true);
                    scrollRight();
                }
            }
        } else if (view == calcButton[11]) {
            // Index 11 empties the whole display and leaves calculated false.
            this.setDisplay(null, false);
            this.calculated = false;
        } else if (view == calcButton[12]) {
            // Operators are ignored on an empty display. A trailing space means the display
            // already ends with an operator, so clear removes that " X " and the new sign replaces
            // it; for example, "12 + " followed by × gives "12 × ". After a result, the result
            // becomes the first operand.
            if (numDisplay.length() != 0) {
                this.calculated = false;
                String sign = " " + String.valueOf(DIVISION_SIGN) + " ";
                if (operatorExist()) {
                    this.clear();
                    this.setDisplay(sign, true);
                } else {
                    this.setDisplay(sign, true);
                }
                scrollRight();
            }
        } else if (view == calcButton[13]) {
            if (numDisplay.length() != 0) {
                this.calculated = false;
                String sign = " " + String.valueOf(MULTIPLY_SIGN) + " ";
                if (operatorExist()) {
                    this.clear();
                    this.setDisplay(sign, true);
                } else {
                    this.setDisplay(sign, true);
                }
                scrollRight();
            }
        } else if (view == calcButton[14]) {
            if (numDisplay.length() != 0) {
                this.calculated = false;
                String sign = " " + String.valueOf(MINUS_SIGN) + " ";
                if (operatorExist()) {
                    this.clear();
                    this.setDisplay(sign, true);
                } else {
                    this.setDisplay(sign, true);
                }
                scrollRight();
            }
        } else if (view == calcButton[15]) {
            if (numDisplay.length() != 0) {
                this.calculated = false;
                String sign = " " + String.valueOf(PLUS_SIGN) + " ";
                if (operatorExist()) {
                    this.clear();
                    this.setDisplay(sign, true);
                } else {
                    this.setDisplay(sign, true);
                }
                scrollRight();
            }
        } else if (view == calcButton[16]) {
            // Commas are stripped before the tokens are counted. A single token is a plain amount,
            // which is returned at once and ends the activity. Anything else, including an empty
            // display that calculate turns into 0, is evaluated, shown, and marked as calculated.
            String expression = this.getDisplayText().replace(",", "");
            StringTokenizer exp = new StringTokenizer(expression);
            if(exp.countTokens() == 1){
                returnResult(expression);
            }else {
                // A zero divisor is refused like a negative amount.
                try {
                    BigDecimal finalValue = calculate();
                    showResult(finalValue);
                    this.calculated = true;
                } catch (ArithmeticException e) {
                    showToast(Locale.getString(this, R.string.not_valid_amount));
                }
            }
        } else if (view == numClear) {
            // Removes the last character, or the last operator with its padding.
            clear();
            scrollRight();
        }
    }

    private void scrollRight() {
        // The scroll is posted 100 ms later on the current thread's looper, so it runs after this
        // click handler has returned and the new text has been laid out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayScroller.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100L);
    }

    private void scrollLeft() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayScroller.fullScroll(View.FOCUS_LEFT);
            }
        }, 100L);
    }

    /**
     * A trailing space marks an operator stored as three characters " X ", so three are cut;
     * otherwise one is cut. setDisplay then regroups, so "1,234" loses its last digit to "1,23"
     * and becomes "123". An empty display is left unchanged.
     */
    private void clear() {
        String exp = getDisplayText();
        int length = exp.length();
        if (length != 0) {
            if (exp.charAt(length - 1) == ' ') {
                this.setDisplay(exp.substring(0, length - 3), false);
            } else {
                this.setDisplay(exp.substring(0, length - 1), false);
            }
            this.calculated = false;
        }
    }

    // Checks whether the number being typed already contains a decimal separator.
    private boolean doteExist() {
        boolean exists = false;
        String exp = getDisplayText();
        if (exp.length() != 0) {
            int counter = exp.length();
            char ch = exp.charAt(counter - 1);
            // Walks back from the end one character at a time. It returns false on reaching a
            // space (the start of the current number) or the start of the text, and true on
            // reaching '/'. So "3 + 1/5" finds '/' before the space, while "3 + 15" hits the space
            // and returns false.
            do {
                if (ch == ' ' || counter <= 0) {
                    return exists;
                } else {
                    ch = exp.charAt(counter - 1);
                    counter--;
                }
            } while (ch != '/');
            exists = true;
        }
        return exists;
    }

    /**
     * Callers check that the display is non-empty first; the result is true when the last
     * character is an operator's padding space.
     */
    private boolean operatorExist() {
        String exp = getDisplayText();
        return exp.charAt(exp.length() - 1) == ' ';
    }

    private boolean isOperator(String value){
        if(value.equalsIgnoreCase(String.valueOf(PLUS_SIGN))
                || value.equalsIgnoreCase(String.valueOf(MINUS_SIGN))
                || value.equalsIgnoreCase(String.valueOf(MULTIPLY_SIGN))
                || value.equalsIgnoreCase(String.valueOf(DIVISION_SIGN))){
            return true;
        }else{
            return false;
        }
    }

    // Evaluates the displayed expression, applying multiplication and division before addition and subtraction.
    private BigDecimal calculate(){
        String expression = getDisplayText().replace(",", "");
        if(expression.length() != 0) {
            StringTokenizer exp = new StringTokenizer(expression);
            int count = exp.countTokens();
            String value = "";
            ArrayList<Character> operators = new ArrayList<Character>();
            ArrayList<BigDecimal> numbers = new ArrayList<BigDecimal>();
            BigDecimal result = new BigDecimal(0d);
            for (int i = 0; i < count; i++) {
                value = exp.nextToken();
                if (isOperator(value)) {
                    operators.add(value.charAt(0));
                } else {
                    // The display's '/' becomes '.' for BigDecimal, and a lone separator is read
                    // as 0.
                    value = value.replace('/', '.');
                    if(value.contentEquals(".")){
                        value = "0";
                    }
                    result = new BigDecimal(value);
                    numbers.add(result);
                }
            }

            // An even token count means the expression ends with an operator, as "3 + 4 ×" does
            // with four tokens; dropping that operator keeps operators one fewer than numbers.
            if(count % 2 == 0){
                int lastOpIndex = operators.size()-1;
                operators.remove(lastOpIndex);
            }

            char op;
            // First pass: the loop runs once per operator. Each step either folds a × or ÷ into
            // numbers[currentOp], removing that operator and the right operand, or steps past a +
            // or −, so every operator is visited once. For "2 + 3 × 4", the + is skipped and then
            // 3 × 4 leaves numbers [2, 12] and operators [+].
            int j, opCount = operators.size(), currentOp = 0;
            for (j = 0; j < opCount; j++) {
                op = operators.get(currentOp);
                if (op == MULTIPLY_SIGN || op == DIVISION_SIGN) {
                    if (op == MULTIPLY_SIGN) {
                        result = numbers.get(currentOp).multiply(numbers.get(currentOp + 1));
                    } else {
                        // Division keeps three decimal places with half-even rounding, so 10 ÷ 3
                        // gives 3.333; BigDecimal.divide throws ArithmeticException for a zero
                        // divisor, which the equals key and OK refuse with a toast.
                        result = numbers.get(currentOp).divide(numbers.get(currentOp + 1), 3, RoundingMode.HALF_EVEN);
                    }
                    numbers.set(currentOp, result);
                    numbers.remove(currentOp + 1);
                    operators.remove(currentOp);
                } else {
                    currentOp += 1;
                }
            }

            // Second pass: only + and − remain, and they are folded left to right into numbers[0];
            // "2 + 12" gives 14, and "10 − 3 + 1" gives 8.
            opCount = operators.size();
            for (j = 0; j < opCount; j++) {
                if (operators.get(0) == PLUS_SIGN) {
                    result = numbers.get(0).add(numbers.get(1));
                } else {
                    result = numbers.get(0).subtract(numbers.get(1));
                }
                numbers.set(0, result);
                numbers.remove(1);
                operators.remove(0);
            }
            return numbers.get(0);
        }else{
            // An empty display evaluates to 0.
            return new BigDecimal(0);
        }
    }

    /**
     * The result always has three decimal places, with '.' turned back into the display's '/'; for
     * example, 14 becomes "14/000".
     */
    private String formatResult(BigDecimal value){
        String preResult = value.setScale(3, RoundingMode.HALF_EVEN).toString();
        return preResult.replace('.', '/');
    }

    private void showResult(BigDecimal value){
        setDisplay(formatResult(value), false);
        // Scrolls to the start so that a long result is read from its first digit.
        scrollLeft();
    }

    private void showToast(String msg) {
        if (mToast != null) {
            mToast.cancel();
        }
        View layout = getLayoutInflater().inflate(R.layout.toast_item, null);

        TextView txtExit = (TextView) layout.findViewById(R.id.txt);
        txtExit.setTypeface(Typefaces.get(getBaseContext(), "BKoodkBd"));
        txtExit.setText(msg);

        mToast = new Toast(this);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(layout);
        mToast.show();
    }

    private void returnResult(String expression){
        // Expects a non-empty string, which both callers supply: a single token or formatResult
        // output. A leading '-' is refused with a toast and the activity stays open, and a lone
        // separator is returned as "0". The value keeps '/' as its separator and contains no
        // commas.
        if(expression.charAt(0) == '-') {
            showToast(Locale.getString(this, R.string.not_valid_amount));
        }else {
            String s = expression;
            if(expression.contentEquals("/")){
                s="0";
            }
            Intent data = new Intent();
            data.putExtra("Value", s);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Inserts a comma every three digits of the integer part only, working from the left. The
     * separator count is the number of integer digits divided by 3, and the first comma goes after
     * integers % 3 digits, or after 3 with one fewer separator when that remainder is 0. So
     * "1234567" gives "1,234,567", "123456" gives "123,456", and "12345/67" gives "12,345/67". A
     * leading '-' is removed first and put back at the end.
     */
    public String groupDigits(String value){
        int decimalPos = -1;
        boolean minus = false;
        int separators, pos;
        if(value.startsWith("-")){
            value = value.substring(1);
            minus = true;
        }

        if(value.contains("/")){
            decimalPos = value.indexOf("/");
        }else if(value.contains(".")){
            decimalPos = value.indexOf(".");
        }
        int integers = decimalPos != -1 ? decimalPos : value.length();

        separators = integers / 3;
        pos = integers % 3;
        if (pos == 0)
        {
            separators--;
            pos = 3;
        }
        for (int i = 0; i < separators; i++){
            value = value.substring(0, pos) + "," + value.substring(pos, value.length());
            pos += 3;
            // Steps past the three digits and the comma just inserted.
            pos += 1;
        }
        return minus ? "-" + value : value;
    }

    //region menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Locale.getString(this, R.string.cancel)).setIcon(R.drawable.ic_action_cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                finish();
                return false;
            }
        }).setShowAsAction(1);

        menu.add(Locale.getString(this, R.string.ok)).setIcon(R.drawable.ic_action_accept).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Works like the equals key, except that an expression is evaluated and returned
                // straight away instead of being shown.
                String expression = getDisplayText().replace(",", "");
                StringTokenizer exp = new StringTokenizer(expression);
                if (exp.countTokens() == 1) {
                    returnResult(expression);
                }else {
                    try {
                        BigDecimal finalValue = calculate();
                        returnResult(formatResult(finalValue));
                    } catch (ArithmeticException e) {
                        showToast(Locale.getString(NumericKeyboardActivity.this, R.string.not_valid_amount));
                    }
                }
                return false;
            }
        }).setShowAsAction(1);

        return true;
    }
    //endregion

    //region events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Leaving through home or cancel never calls setResult, so the caller receives the
            // default cancelled result.
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
