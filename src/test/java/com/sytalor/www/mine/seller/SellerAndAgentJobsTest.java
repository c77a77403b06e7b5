/*
 * Robolectric tests for buying a membership and applying as an agent. Purchase runs from
 * BecomeSellerActivity to ShowTopUpQrCodeActivity, then CommitWeChatOrderNumberActivity, then the
 * success screen. Prices and the QR code depend on the signed-in user's type, and a saved QR image
 * is checked by the colour of its centre pixel. breakPath and healPath show each request failing
 * once with its own toast and then going through, and the backend's orders list and user record
 * confirm what was sent.
 */
package com.sytalor.www.mine.seller;

import static com.sytalor.www.TestBackend.await;
import static com.sytalor.www.TestBackend.awaitToast;
import static com.sytalor.www.TestBackend.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytalor.www.R;
import com.sytalor.www.TestBackend;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.LocalHtmlActivity;
import com.sytalor.www.mine.agent.BecomeAgentActivity;
import com.sytalor.www.mine.personal.EditPersonalBaseInfoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import javax.imageio.ImageIO;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellerAndAgentJobsTest {
    @Rule
    public TestBackend backend = new TestBackend();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Asserts the next launch targets type and returns its intent. The intent is removed from the
     * shadow's queue, so a second call checks a later launch.
     */
    private static Intent next(Activity a, Class<?> type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns the three current prices followed by the first original price, in the order the
     * expected arrays use.
     */
    private static String[] prices(Activity a) {
        return new String[]{text(a, R.id.curtPrice_0_TextView_BecomeSellerActivity), text(a, R.id.curtPrice_1_TextView_BecomeSellerActivity),
                text(a, R.id.curtPrice_2_TextView_BecomeSellerActivity), text(a, R.id.origPrice_0_TextView_BecomeSellerActivity)};
    }

    /** Picks a plan, pays, saves the QR shown and returns its colour. */
    private int payAndSaveQr(BecomeSellerActivity seller, int radioId, int userType, int months) throws Exception {
        ((RadioButton) seller.findViewById(radioId)).setChecked(true);
        seller.sureToPay_OnClick_BecomeSellerActivity(null);
        // getIntExtra falls back to 0, so a missing extra fails the type or month asserts.
        Intent pay = next(seller, ShowTopUpQrCodeActivity.class);
        assertEquals(userType, pay.getIntExtra(ShowTopUpQrCodeActivity.USER_TYPE, 0));
        assertEquals(months, pay.getIntExtra(ShowTopUpQrCodeActivity.MONEY_MONTHS, 0));
        ShowTopUpQrCodeActivity qr = Robolectric.buildActivity(ShowTopUpQrCodeActivity.class, pay).setup().get();
        qr.saveQrCodeImage_OnClick_ShowTopUpQrCodeActivity(null);
        awaitToast("保存成功");
        File saved = new File(qr.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tan_wei_we_chat_pay_img.png");
        java.awt.image.BufferedImage image = ImageIO.read(saved);
        // The mask drops the alpha byte, so an opaque pixel 0xFF1B5E20 compares equal to 0x1B5E20.
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff;
    }

    @Test
    public void aSellerSeesSellerPricesAndTheMatchingQr() throws Exception {
        TestBackend.signIn(backend.user("13300000001", "pw", "1", "卖家甲"));
        BecomeSellerActivity seller = Robolectric.buildActivity(BecomeSellerActivity.class).setup().get();
        assertEquals("卖家甲", text(seller, R.id.userName_TextView_BecomeSellerActivity));
        // The user has no membership end time, so the notice shows the membership as expired.
        assertEquals("您的会员已到期", text(seller, R.id.vipNotice_TextView_BecomeSellerActivity));
        assertTrue(java.util.Arrays.equals(new String[]{"¥ 48", "¥ 168", "¥ 268", "¥ 100"}, prices(seller)));
        seller.sureToPay_OnClick_BecomeSellerActivity(null);
        // Paying with no plan selected only shows a toast and starts nothing.
        assertEquals("请选择充值金额", toast());
        seller.gotoVIPProtocolView_onClick_BecomeSellerActivity(null);
        next(seller, LocalHtmlActivity.class);
        assertEquals("file:////android_asset/html/vipText.html", LocalHtmlActivity.localHtmlUrl);

        // For a seller (type 1), plan index 2 is a 12-month purchase, and choosing it copies its
        // price into the summary text.
        assertEquals(0x1B5E20, payAndSaveQr(seller, R.id.curtPrice_2_RadioButton_BecomeSellerActivity, 1, 12));
        assertEquals("¥ 268", text(seller, R.id.curtPrice_TextView_BecomeSellerActivity));
    }

    @Test
    public void aWholesalerSentToCompleteTheBaseInfoComesBackToWholesalerPricesAndQr() throws Exception {
        BackendServer.User user = backend.user("13300000002", "pw", "", "");
        TestBackend.signIn(user);
        ActivityController<BecomeSellerActivity> screen = Robolectric.buildActivity(BecomeSellerActivity.class).setup();
        // A user with no identity type is sent straight to the base-info screen when the seller
        // screen opens.
        next(screen.get(), EditPersonalBaseInfoActivity.class);

        // The identity and base info are written straight into the cache. The pause/resume then
        // makes the same screen re-read them and switch to the type 2 prices.
        for (String[] kv : new String[][]{{"userType", "2"}, {"userName", "批发乙"}, {"userCallPhone", "0571-1"},
                {"userWeChatID", "wx-b"}, {"shippingAddress", "杭州市"}}) {
            UserCacheInfo.put(kv[0], kv[1]);
        }
        UserCacheInfo.save();
        screen.pause().resume();
        BecomeSellerActivity seller = screen.get();
        assertTrue(java.util.Arrays.equals(new String[]{"¥ 88", "¥ 288", "¥ 488", "¥ 100"}, prices(seller)));
        assertEquals("批发乙", text(seller, R.id.userName_TextView_BecomeSellerActivity));
        // For a wholesaler (type 2), plan index 0 is a one-month purchase.
        assertEquals(0xFB8C00, payAndSaveQr(seller, R.id.curtPrice_0_RadioButton_BecomeSellerActivity, 2, 1));
    }

    private CommitWeChatOrderNumberSuccessActivity commitOrder(BackendServer.User user) {
        // The QR screen is given a seller type and six months, so it has a valid plan.
        Intent pay = new Intent().putExtra(ShowTopUpQrCodeActivity.USER_TYPE, 1).putExtra(ShowTopUpQrCodeActivity.MONEY_MONTHS, 6);
        ShowTopUpQrCodeActivity qr = Robolectric.buildActivity(ShowTopUpQrCodeActivity.class, pay).setup().get();
        qr.commitBillNumber_OnClick_ShowTopUpQrCodeActivity(null);
        next(qr, CommitWeChatOrderNumberActivity.class);
        // The order screen is built without the launch intent, so the commit does not depend on
        // extras.
        CommitWeChatOrderNumberActivity commit = Robolectric.buildActivity(CommitWeChatOrderNumberActivity.class).setup().get();
        commit.commit_OnClick_CommitWeChatOrderNumber(null);
        assertEquals("请填入微信订单号", toast());
        ((EditText) commit.findViewById(R.id.editText_TrbSingleLineEditVieww)).setText(" 4200001234 ");
        commit.commit_OnClick_CommitWeChatOrderNumber(null);
        await(commit::isFinishing);
        next(commit, CommitWeChatOrderNumberSuccessActivity.class);
        assertEquals(user.userId, backend.server.orders.get(0)[0]);
        assertEquals("4200001234", backend.server.orders.get(0)[1]);
        // A stale end time is planted so the await proves the success screen reloads the
        // membership from the backend.
        UserCacheInfo.put("memberOverDatetime", "stale");
        UserCacheInfo.save();
        CommitWeChatOrderNumberSuccessActivity done = Robolectric.buildActivity(CommitWeChatOrderNumberSuccessActivity.class).setup().get();
        await(() -> !"stale".equals(UserCacheInfo.get("memberOverDatetime")));
        // The left action-bar button goes back to the seller screen.
        done.findViewById(R.id.left_Button_TrbActionBarView).performClick();
        next(done, BecomeSellerActivity.class);
        return done;
    }

    @Test
    public void aCommittedOrderLeavesTheMembershipUnpaid() {
        BackendServer.User user = backend.user("13300000003", "pw", "1", "卖家丙");
        TestBackend.signIn(user);
        commitOrder(user);
        // Committing an order does not set the end time, so the seller screen still shows the
        // membership as expired.
        assertEquals("", user.overTime);
        BecomeSellerActivity seller = Robolectric.buildActivity(BecomeSellerActivity.class).setup().get();
        assertEquals("您的会员已到期", text(seller, R.id.vipNotice_TextView_BecomeSellerActivity));
    }

    @Test
    public void anOrderMarkedPaidByTheTestShowsTheEndDate() {
        BackendServer.User user = backend.user("13300000004", "pw", "1", "卖家丁");
        TestBackend.signIn(user);
        // The end time is set on the backend before the commit, so the success screen's refresh
        // carries it into the cache and the seller screen shows that date.
        user.overTime = "2099-06-30 23:59:59";
        commitOrder(user);
        BecomeSellerActivity seller = Robolectric.buildActivity(BecomeSellerActivity.class).setup().get();
        assertEquals("会员到期日期：2099-06-30 23:59:59", text(seller, R.id.vipNotice_TextView_BecomeSellerActivity));
    }

    @Test
    public void agentApplicationCachesTheCodeAndThenShowsUnderReview() {
        BackendServer.User user = backend.user("13300000005", "pw", "1", "代理戊");
        TestBackend.signIn(user);
        BecomeAgentActivity agent = Robolectric.buildActivity(BecomeAgentActivity.class).setup().get();
        // The button label is awaited because agent info is loaded asynchronously. The
        // recommendation code comes from the backend record.
        await(() -> "确认开通".equals(text(agent, R.id.becomeAgent_Button_BecomeAgentActivity)));
        assertEquals(user.recommenCode, text(agent, R.id.code_TextView_BecomeAgentActivity));
        agent.becomeAgent_OnClick_BecomeAgentActivity(null);
        assertEquals("请输入支付宝账号", toast());
        ((EditText) agent.findViewById(R.id.editText_TrbSingleLineEditVieww)).setText("alipay@example.com");
        agent.becomeAgent_OnClick_BecomeAgentActivity(null);
        awaitToast("开通成功");
        assertEquals(user.recommenCode, UserCacheInfo.get("recommendCode"));
        assertEquals("alipay@example.com", user.agentAccount);

        // A second screen for the same user shows the application as under review, with the
        // account filled in and the button disabled.
        BecomeAgentActivity again = Robolectric.buildActivity(BecomeAgentActivity.class).setup().get();
        await(() -> "审核中……".equals(text(again, R.id.becomeAgent_Button_BecomeAgentActivity)));
        assertEquals("alipay@example.com", text(again, R.id.zhiFuBaoAccount_TextView_BecomeAgentActivity));
        assertEquals(false, again.findViewById(R.id.becomeAgent_Button_BecomeAgentActivity).isEnabled());
    }

    @Test
    public void unreadableRepliesFailTheAgentAndOrderRequestsAndTheNextOneGoesThrough() throws Exception {
        TestBackend.signIn(backend.user("13300000006", "pw", "1", "代理己"));
        // A failing agent-info load shows a network-error toast, and a fresh screen after healing
        // loads normally.
        backend.breakPath("agent/get-agent-info");
        Robolectric.buildActivity(BecomeAgentActivity.class).setup();
        awaitToast("网络异常");
        backend.healPath("agent/get-agent-info");
        BecomeAgentActivity agent = Robolectric.buildActivity(BecomeAgentActivity.class).setup().get();
        await(() -> "确认开通".equals(text(agent, R.id.becomeAgent_Button_BecomeAgentActivity)));
        ((EditText) agent.findViewById(R.id.editText_TrbSingleLineEditVieww)).setText("alipay@example.com");
        backend.breakPath("agent/become-agent");
        agent.becomeAgent_OnClick_BecomeAgentActivity(null);
        awaitToast("开通失败");
        backend.healPath("agent/become-agent");
        agent.becomeAgent_OnClick_BecomeAgentActivity(null);
        awaitToast("开通成功");

        CommitWeChatOrderNumberActivity commit = Robolectric.buildActivity(CommitWeChatOrderNumberActivity.class).setup().get();
        ((EditText) commit.findViewById(R.id.editText_TrbSingleLineEditVieww)).setText("4200005678");
        backend.breakPath("pay/order-save");
        commit.commit_OnClick_CommitWeChatOrderNumber(null);
        awaitToast("提交失败");
        backend.healPath("pay/order-save");
        commit.commit_OnClick_CommitWeChatOrderNumber(null);
        await(commit::isFinishing);
        assertEquals("4200005678", backend.server.orders.get(0)[1]);
    }

    @Test
    public void savingTheQrOfAnUnknownPlanFailsAndBackStillCloses() {
        TestBackend.signIn(backend.user("13300000007", "pw", "1", "卖家庚"));
        // Without extras the plan is unknown, so saving the QR code fails.
        ShowTopUpQrCodeActivity qr = Robolectric.buildActivity(ShowTopUpQrCodeActivity.class).setup().get();
        qr.saveQrCodeImage_OnClick_ShowTopUpQrCodeActivity(null);
        awaitToast("保存失败");
        // Back is pressed inside the await, so it repeats until the activity reports that it is
        // finishing.
        await(() -> {
            qr.onBackPressed();
            return qr.isFinishing();
        });
    }
}
