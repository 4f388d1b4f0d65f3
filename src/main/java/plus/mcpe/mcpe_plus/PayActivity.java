package plus.mcpe.mcpe_plus;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import billing.BillingService;

/**
 * A donation page. The payment goes to the billing service, and the page shows its answer.
 */
public class PayActivity extends BackActivity {
    private static final int AMOUNT = 5;//元

    @Override
    public int getResId() {
        return R.layout.activity_pay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.pay)).setText(getString(R.string.pay_button, AMOUNT));
    }

    public void pay(View view) {
        BillingService.pay(this, AMOUNT, new BillingService.PayListener() {
            @Override
            public void done(boolean paid) {
                TextView result = (TextView) findViewById(R.id.pay_result);
                result.setText(paid ? R.string.pay_paid : R.string.pay_unpaid);
                result.setVisibility(View.VISIBLE);
            }
        });
    }
}
