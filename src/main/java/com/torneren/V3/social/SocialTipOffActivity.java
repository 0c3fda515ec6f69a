/*
 * Shows a report form where the user picks one of five reasons and submits a report on a social
 * item. The item id comes from the intent's "id" extra. The reason click listener keeps at most
 * one reason checked. The header's right button validates the input, shows a loading dialog and
 * starts a background task. That task posts the reason and id as form fields and parses the JSON
 * reply into an HttpResult. Back on the main thread, it either swaps in the success layout or
 * shows an error toast.
 */
package com.torneren.V3.social;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.view.View;
import android.widget.Toast;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.http.HttpPostRequest;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.social.widget.CheckItem;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SocialTipOffActivity extends TornerenBaseActivity implements View.OnClickListener {
    private static final String TAG = SocialTipOffActivity.class.getSimpleName();

    /**
     * Each reason code is sent as the "category" form value; for example, REASON_MARKETING is sent
     * as "4".
     */
    public static final int REASON_CHEAT = 1;
    public static final int REASON_RUMOR = 2;
    public static final int REASON_EROTICISM = 3;
    public static final int REASON_MARKETING = 4;

    public static final int REASON_POLITICAL_RUMOR = 5;

    private CheckItem cheatItem;
    private CheckItem rumorItem;
    private CheckItem eroticismItem;
    private CheckItem marketingItem;
    private CheckItem politicalRumorItem;

    private TornerenHeadView headView;
    private ConfirmLoadingDialog loadingDialog;

    /**
     * 0 means no reason has been chosen, and submission is refused until a click sets one of the
     * REASON constants. socialId stays -1 when the intent has no "id" extra, which also blocks
     * submission.
     */
    private int reason = 0;
    private int socialId = -1;

    private SubmitTipOffTask submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_social_tip_off);
        // getExtras must return non-null here, so the activity has to be started with at least one
        // extra.
        this.socialId = getIntent().getExtras().getInt("id", -1);
        initReasonItems();
        initHeadView();

        bindListeners();
    }

    private void initReasonItems() {
        cheatItem = (CheckItem) this.findViewById(R.id.ci_cheat_tipOff);
        rumorItem = (CheckItem) this.findViewById(R.id.ci_rumor_tipOff);
        eroticismItem = (CheckItem) this.findViewById(R.id.ci_eroticism_tipOff);
        marketingItem = (CheckItem) this.findViewById(R.id.ci_marketing_tipOff);
        politicalRumorItem = (CheckItem) this.findViewById(R.id.ci_politicalRumor_tipOff);
    }

    private void initHeadView() {
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setAllDetails(R.drawable.selector_return_btn, R.string.social_tipOff, R.string.social_submit);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
    }

    /**
     * Unchecks only the item for the current reason. That is enough because the click listener
     * never leaves more than one item checked.
     */
    private void resetReasonChecks() {
        switch (reason) {
            case REASON_CHEAT: // 作弊
                cheatItem.setCheck(false);
                break;
            case REASON_RUMOR: // 谣言
                rumorItem.setCheck(false);
                break;
            case REASON_EROTICISM: // 色情
                eroticismItem.setCheck(false);
                break;
            case REASON_MARKETING: // 营销
                marketingItem.setCheck(false);
                break;
            case REASON_POLITICAL_RUMOR: // 政治谣言
                politicalRumorItem.setCheck(false);
                break;
            default:
                break;
        }
    }

    View.OnClickListener reasonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the old choice first and then checking the new one gives radio-button
            // behaviour. Tapping the item already chosen unchecks and rechecks it, so it stays
            // chosen.
            resetReasonChecks();
            switch (view.getId()) {
                case R.id.ci_cheat_tipOff: // 作弊
                    reason = REASON_CHEAT;
                    cheatItem.setCheck(true);
                    break;
                case R.id.ci_rumor_tipOff: // 谣言
                    reason = REASON_RUMOR;
                    rumorItem.setCheck(true);
                    break;
                case R.id.ci_eroticism_tipOff: // 色情
                    reason = REASON_EROTICISM;
                    eroticismItem.setCheck(true);
                    break;
                case R.id.ci_marketing_tipOff: // 营销
                    reason = REASON_MARKETING;
                    marketingItem.setCheck(true);
                    break;
                case R.id.ci_politicalRumor_tipOff: // 政治谣言
                    reason = REASON_POLITICAL_RUMOR;
                    politicalRumorItem.setCheck(true);
                    break;
                default:
            }
        }
    };

    private void bindListeners() {
        cheatItem.setOnClickListener(reasonClickListener);
        rumorItem.setOnClickListener(reasonClickListener);
        eroticismItem.setOnClickListener(reasonClickListener);
        marketingItem.setOnClickListener(reasonClickListener);
        politicalRumorItem.setOnClickListener(reasonClickListener);
    }

    private void showLoading() {
        // The dialog is built once and reused; its message is set only when it is first created.
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
            this.loadingDialog.show();
            loadingDialog.setMessage(R.string.social_tip_request);
        } else {
            this.loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    private void submitTipOff() {
        // Cancelling the earlier task means its onPostExecute does not run, so only the newest
        // submission updates the screen.
        if (submitTask != null) {
            submitTask.cancel(true);
            submitTask = null;
        }
        submitTask = new SubmitTipOffTask();
        // Runs on the parallel thread-pool executor rather than the default serial one.
        AsyncTaskCompat.executeParallel(submitTask);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_left_button: // 返回
                finish();
                break;
            case R.id.head_right_tv: // 提交
                // The reason is checked before the item id, so a missing reason is reported first
                // when both are missing.
                if (reason == 0) {
                    Toast.makeText(this, R.string.tip_off_chooseReason, Toast.LENGTH_SHORT).show();
                } else if (socialId == -1) {
                    Toast.makeText(this, R.string.social_tip_invalidSocialId, Toast.LENGTH_SHORT).show();
                } else {
                    showLoading();
                    submitTipOff();
                }
            default:
                break;
        }
    }

    private class SubmitTipOffTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            // Runs the network request off the main thread; a null result stands for no usable
            // reply.
            return postTipOff();
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            hideLoading();
            // A null result covers an empty reply and an unparsable one alike, and both are shown
            // as network unavailable. A code of 0 is success and swaps the form for the success
            // layout.
            if (result == null) {
                TopToast.showRes(R.string.net_work_unavailable, false);
            } else if (result.getCode() == 0) {
                findViewById(R.id.layout_tipOff).setVisibility(View.GONE);
                findViewById(R.id.layout_success_tipOff).setVisibility(View.VISIBLE);
                headView.setRightDetail("");
            } else {
                // Uses the server message, or a default failure text when it is empty, followed by
                // the code formatted into a second string. For example, an empty message with code
                // 3 gives the default text plus that string filled with 3.
                String tip = result.getMsg();
                TopToast.showText((StringUtils.isEmpty(tip) ? getString(R.string.social_tip_requestFail) : tip) + "" +
                        String.format(getString(R.string.social_tip_requestFailCode), result.getCode()), false);
            }
        }
    }

    private HttpResult postTipOff() {
        HttpPostRequest postRequest = new HttpPostRequest(this, "http://api.dashcam.example/share/expose");
        postRequest.setFormBody(buildParams());
        // readBytes returns the whole reply, so this method is called only from the background
        // task.
        byte[] data = postRequest.readBytes();
        if (CollectionUtils.isEmpty(data)) {
            return null;
        } else {
            try {
                // The reply is decoded as UTF-8 and mapped onto HttpResult; either failure is
                // logged and turned into null.
                String json = new String(data, "UTF-8");
                return JSONObject.parseObject(json, HttpResult.class);
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Builds the form body: category is the reason code, bid is always "1", and tid is the item
     * id. For example, reason 2 on item 57 gives category "2", bid "1" and tid "57".
     */
    private List<NameValuePair> buildParams() {
        List<NameValuePair> params = ListFactory.newArrayList();
        params.add(new BasicNameValuePair("category", String.valueOf(reason)));
        params.add(new BasicNameValuePair("bid", "1"));
        //动态id
        params.add(new BasicNameValuePair("tid", String.valueOf(socialId)));
        return params;
    }

}
