/*
 * Static helpers that assemble records with the play_billing builder types. buildLogEvent fills an
 * inner response part from two values of the BillingResult and the query type, attaches it to an
 * outer builder, and adds the response code. buildCodeEvent wraps a single code.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;

public abstract class LoggingEvents {
     public static zzfb buildLogEvent(int queryType, int responseCode,
             BillingResult billingResult) {
        zzfa logBuilder = zzfb.zzv();
        zzfh responseBuilder = zzfj.zzv();
        responseBuilder.zzj(billingResult.b());
        responseBuilder.zzi(billingResult.a());
        responseBuilder.zzk(queryType);
        logBuilder.zzi(responseBuilder);
        logBuilder.zzk(responseCode);
        // The built outer record, including the attached response part, is cast to zzfb for the
        // return type.
        return (zzfb) logBuilder.zzc();
    }

     public static zzff buildCodeEvent(int code) {
        zzfe builder = zzff.zzv();
        builder.zzj(code);
        return (zzff) builder.zzc();
    }
}
