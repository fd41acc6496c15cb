// Stand-in for com.oppwa.mobile.connect.provider.Transaction of the OPPWA mobile payment SDK (not
// served here): the Parcelable a checkout hands back under CHECKOUT_RESULT_TRANSACTION. The stand-in
// checkout charges nothing and so never hands one back.
package com.oppwa.mobile.connect.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.oppwa.mobile.connect.payment.PaymentParams;

public class Transaction implements Parcelable {

    private final PaymentParams paymentParams;
    private final TransactionType transactionType;
    private final String alipaySignedOrderInfo;

    public Transaction(PaymentParams paymentParams, TransactionType transactionType, String alipaySignedOrderInfo) {
        this.paymentParams = paymentParams;
        this.transactionType = transactionType;
        this.alipaySignedOrderInfo = alipaySignedOrderInfo;
    }

    public PaymentParams getPaymentParams() {
        return paymentParams;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getAlipaySignedOrderInfo() {
        return alipaySignedOrderInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the params' checkout id crosses the parcel, so a read-back Transaction gets a bare
        // PaymentParams; the SDK's Transaction also carries more, such as a redirect URL, which
        // this stub lacks.
        dest.writeString(paymentParams == null ? null : paymentParams.getCheckoutId());
        dest.writeString(transactionType == null ? null : transactionType.name());
        dest.writeString(alipaySignedOrderInfo);
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            String checkoutId = in.readString();
            String type = in.readString();
            return new Transaction(checkoutId == null ? null : new PaymentParams(checkoutId),
                    type == null ? null : TransactionType.valueOf(type), in.readString());
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
