// Stand-in for com.oppwa.mobile.connect.provider.ITransactionListener of the OPPWA mobile payment SDK
// (not served here): the callbacks PaymentStatusActivity implements. Nothing in the stand-in calls them.
package com.oppwa.mobile.connect.provider;

import com.oppwa.mobile.connect.exception.PaymentError;
import com.oppwa.mobile.connect.payment.BrandsValidation;
import com.oppwa.mobile.connect.payment.CheckoutInfo;
import com.oppwa.mobile.connect.payment.ImagesRequest;

public interface ITransactionListener {

    void transactionCompleted(Transaction transaction);

    void transactionFailed(Transaction transaction, PaymentError error);

    void brandsValidationRequestSucceeded(BrandsValidation brandsValidation);

    void brandsValidationRequestFailed(PaymentError error);

    void imagesRequestSucceeded(ImagesRequest imagesRequest);

    void imagesRequestFailed();

    void paymentConfigRequestSucceeded(CheckoutInfo checkoutInfo);

    void paymentConfigRequestFailed(PaymentError error);
}
