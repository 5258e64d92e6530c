/*
 * Swaps the key that BillingHelper is built with for the public half of an RSA pair made once when
 * the class loads, so the helper holds a key that matches the signatures own makes. The real
 * constructor still runs. own writes into PlayStoreOwning's shared owned list, so both shadows
 * must be active for signed purchases to reach the app.
 */
package com.melleza.backup;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.melleza.billing.BillingHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.Base64;

/**
 * Test shadow of BillingHelper: it checks purchases against a key pair that the test made itself,
 * in place of the app's key; own() adds to the test store a purchase signed with that pair.
 */
@Implements(className = "com.melleza.billing.BillingHelper")
public class TestStoreKey {

    private static final KeyPair keys;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // One pair is made per class load and shared by every test and every own call.
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // If RSA is unavailable, the class fails to load rather than leave keys unset.
            throw new ExceptionInInitializerError(e);
        }
    }

    @RealObject private Object helper;

    static void own(String sku) throws Exception {
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\",\"purchaseState\":1}";
        // Signs the same JSON bytes that go into the Purchase, using SHA1withRSA; the signature is
        // stored Base64 encoded.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        PlayStoreOwning.owned.add(new Purchase(json, Base64.getEncoder().encodeToString(signer.sign())));
    }

    @Implementation
    protected void __constructor__(Context context, String appKey) {
        // Runs the real constructor on the real object with the given context. It ignores appKey
        // and passes the X.509 encoded public key in Base64.
        Shadow.invokeConstructor(BillingHelper.class, helper, ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
    }
}
