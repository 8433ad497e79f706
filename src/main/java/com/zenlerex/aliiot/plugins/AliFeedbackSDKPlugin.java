/*
 * Exposes feedback operations on their own method channel. Each of the six method names maps to a
 * handler that passes its options map to the inherited invokeApi, together with a feedback API
 * path and a fixed API version. All six report failure with ErrFeedbackFailed, so Dart can tell
 * which operation failed only from the method it called.
 */
package com.zenlerex.aliiot.plugins;

import com.zenlerex.aliiot.model.AliApiVersion;
import com.zenlerex.aliiot.model.ApiRequestUrlEnum;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class AliFeedbackSDKPlugin extends AliBasePlugin{

    @Override
    protected String getMethodChannelName() {
        return IoTChannelName.FeedbackSDK.getValue();
    }

    @Override
    protected void initMethodHandlers() {
        // Each name is bound to a method reference, so adding an operation takes one handler and
        // one entry here.
        methodHandlers.put(MethodName.FEEDBACK_ADD.getValue(), this::feedbackAdd);
        methodHandlers.put(MethodName.FEEDBACK_REPLY_ADD.getValue(), this::feedbackReplyAdd);
        methodHandlers.put(MethodName.FEEDBACK_REDPOINT_GET.getValue(), this::feedbackRedpointGet);
        methodHandlers.put(MethodName.FEEDBACK_LIST.getValue(), this::feedbackList);
        methodHandlers.put(MethodName.FEEDBACK_INFO.getValue(), this::feedbackInfo);
        methodHandlers.put(MethodName.FEEDBACK_UPDATE.getValue(), this::feedbackUpdate);
    }

    //region 内部帮助方法

    private void feedbackAdd(Map<String ,Object> options, MethodChannel.Result result){
        // Adding feedback is the only call here that uses API version 1.0.3.
        this.invokeApi(ApiRequestUrlEnum.feedbackAdd, AliApiVersion.ApiVersion_1_0_3, ErrorCode.ErrFeedbackFailed, options, result);
    }

    private void feedbackReplyAdd(Map<String ,Object> options, MethodChannel.Result result){
        // Adds a reply to existing feedback. The options map is forwarded unchanged.
        this.invokeApi(ApiRequestUrlEnum.feedbackReplyAdd, AliApiVersion.ApiVersion_1_0_0, ErrorCode.ErrFeedbackFailed, options, result);
    }

    private void feedbackRedpointGet(Map<String ,Object> options, MethodChannel.Result result){
        this.invokeApi(ApiRequestUrlEnum.feedbackRedpointGet, AliApiVersion.ApiVersion_1_0_0, ErrorCode.ErrFeedbackFailed, options, result);
    }

    private void feedbackList(Map<String ,Object> options, MethodChannel.Result result){
        this.invokeApi(ApiRequestUrlEnum.feedbackList, AliApiVersion.ApiVersion_1_0_0, ErrorCode.ErrFeedbackFailed, options, result);
    }

    private void feedbackInfo(Map<String ,Object> options, MethodChannel.Result result){
        // Reading one feedback item uses API version 1.0.1, and the other handlers use 1.0.0.
        this.invokeApi(ApiRequestUrlEnum.feedbackInfo, AliApiVersion.ApiVersion_1_0_1, ErrorCode.ErrFeedbackFailed, options, result);
    }

    private void feedbackUpdate(Map<String ,Object> options, MethodChannel.Result result){
        // Updates feedback through the same invokeApi path, API version 1.0.0.
        this.invokeApi(ApiRequestUrlEnum.feedbackUpdate, AliApiVersion.ApiVersion_1_0_0, ErrorCode.ErrFeedbackFailed, options, result);
    }

    //endregion
}
