package posserver;

/** Test-only: makes the stand-in's payment service approve or refuse M-Pesa payments. */
public final class PaymentService {
    private PaymentService() {
    }

    public static void approve(boolean approve) {
        PosServer.mpesaApproves = approve;
    }
}
