/*
 * Handles the customer-service question flow: listing a user's questions page by page, loading one
 * question with its answers, posting a user reply, and rating a question. The list, detail and
 * reply calls are sent as string requests whose bodies wrap JSON in a callback, so
 * stringRequestHandle dispatches on the request type to a parser that cuts the JSON out. The
 * rating call is a JSON request handled by parseQuestionSolve. Each handler starts from
 * getEmptyMap and fills in code, plus either data or a localized message built from string
 * resources looked up by name.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.BaseAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoQuestionDetailEntity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoQuestionListEntity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 客服相关的action，包括获取问题、留言、评价问题.
 *
 */
public class VelritoCsCaseAtion extends BaseAction {

    private static final String TAG = "VelritoCsCaseAtion";

    public VelritoCsCaseAtion(Context context) {
        super(context);
    }

    @Override
    public void requestBefore() {

    }

    /**
     * 解析问题列表
     * @param result 包在回调函数里的json文本
     */
    private void parseQuestionList(String result) {
        VelritoLog.e("VelritoQuestionListAtion", result.toString());
        List<VelritoQuestionListEntity> saveList = new ArrayList<VelritoQuestionListEntity>();
        try {
            // The JSON is taken from the first { up to just before the last ), then a } is
            // appended. If either character is missing, indexOf or lastIndexOf returns -1 and
            // substring throws, which the generic catch only logs.
            int start = result.indexOf("{");
            int end = result.lastIndexOf(")");

            JSONObject jObject = new JSONObject(result.substring(start, end)
                    + "}");

            int rstcode = jObject.getInt("code");
            map.put("code", rstcode);
            // 4900 is the success code. Any other code gets a localized text with the code
            // appended: for 4901, the question-error string, then the error-code label, then 4901.
            if (rstcode == 4900) {
                int total = jObject.getInt("total");
                int totalRecords = jObject.getInt("totalRecords");
                JSONArray jsonArr = jObject.getJSONArray("info");
                // Each info element becomes one entity. Its fields are read with opt getters, so
                // absent ones become 0 or an empty string rather than failing.
                for (int i = 0; i < jsonArr.length(); i++) {
                    VelritoQuestionListEntity entity = new VelritoQuestionListEntity();
                    entity.setId(jsonArr.getJSONObject(i).optInt("id"));
                    entity.setGamename(jsonArr.getJSONObject(i).optString(
                            "gamename"));
                    entity.setIsanswer(jsonArr.getJSONObject(i).optInt("isanswer"));
                    entity.setMark(jsonArr.getJSONObject(i).optInt("mark"));
                    entity.setTime(jsonArr.getJSONObject(i).optString("time"));
                    entity.setAnswertime(jsonArr.getJSONObject(i).optString("edtime"));
                    entity.setTitle(jsonArr.getJSONObject(i).optString("title"));
                    saveList.add(entity);

                }
                // The key spelling qustionList must match exactly wherever the list is read.
                map.put("qustionList", saveList);
                map.put("total", total);
                map.put("totalRecords", totalRecords);
            } else {
                StringBuffer errorString = new StringBuffer();
                errorString.append(getString(context, "eff_cs_question_error")).append(getString(context, "velrito_error_code")).append(rstcode);
                map.put("message", errorString.toString());
            }

        } catch (JSONException e) {
            VelritoLog.e(TAG, "JSONException="
                    + e.getLocalizedMessage());
            // On a JSON error, the entities built so far are still returned. A bad element in the
            // middle of info therefore yields the entries before it, and code stays set if it was
            // already parsed.
            map.put("qustionList", saveList);
        } catch (Exception e) {
            VelritoLog.e(TAG, "Exception="
                    + e.getLocalizedMessage());
        }

    }

    /**
     * 获取到问题详情之后做的一些处理
     * @param result 包在回调函数里的json文本
     */
    public void parseQuestionDetail(String result) {
        List<VelritoQuestionDetailEntity> detailList = new ArrayList<VelritoQuestionDetailEntity>();
        try {
            int start = result.indexOf("{");
            int end = result.lastIndexOf(")");

            JSONObject jObject = new JSONObject(result.substring(start, end) + "}");

            int rstcode = jObject.getInt("code");
            // Only 4900 fills detailList. 4901, 4902 and 1010 each get their own localized message
            // with the code appended, and any other code leaves just the code.
            switch (rstcode) {
                case 4900:
                    // These four fields are required: a missing one makes getInt or getString
                    // throw, and the catch only logs, so the map ends with no code.
                    int resTotalRecord = jObject.getInt("totalRecord");
                    String uname =  jObject.getString("uname");
                    String content = jObject.getString("content");
                    String ctime =  jObject.getString("ctime");
                    // A leading bracketed part is dropped up to its first ], so "[tag]Hello"
                    // becomes "Hello".
                    if (content.startsWith("[")) {
                        content = content.substring(content.indexOf("]") + 1);
                    }
                    VelritoQuestionDetailEntity questionDetail = new VelritoQuestionDetailEntity(content, uname, "1", ctime);
                    detailList.add(questionDetail);
                    // answerList is read only when totalRecord is positive, so a question without
                    // answers yields a one-entry list.
                    if (resTotalRecord > 0) {

                        JSONArray answerArray = jObject.getJSONArray("answerList");
                        int answerCount = answerArray.length();
                        for (int i = 0; i < answerCount; i++) {
                            VelritoQuestionDetailEntity entity = new VelritoQuestionDetailEntity(answerArray.getJSONObject(i));
                            // Answers whose type is "1", the same type the question entry is
                            // given, are assigned the asker's uname here.
                            if (entity.getType().equals("1")) {

                                entity.setUname(uname);
                            }
                            detailList.add(entity);
                        }

                    }
                    // The stored order is the reverse of the reply: for the question followed by
                    // answers A and B, detailList holds B, A, then the question.
                    Collections.reverse(detailList);
                    map.put("detailList", detailList);
                    break;
                case 4902:
                    StringBuffer errorString4902 = new StringBuffer();
                    errorString4902.append(getString(context, "eff_cs_detail_no_find")).append(getString(context, "velrito_error_code")).append(rstcode);
                    map.put("message", errorString4902.toString());
                    break;
                case 4901:
                    StringBuffer errorString4901= new StringBuffer();
                    errorString4901.append(getString(context, "eff_cs_error")).append(getString(context, "velrito_error_code")).append(rstcode);
                    map.put("message", errorString4901.toString());
                    break;

                case 1010:
                    StringBuffer errorStringNameError= new StringBuffer();
                    errorStringNameError.append(getString(context, "eff_cs_response_name_error")).append(getString(context, "velrito_error_code")).append(rstcode);
                    map.put("message", errorStringNameError.toString());

                    break;
            }
            // code is stored after the switch, so every reply that parses gets it, including codes
            // that no case handles.
            map.put("code", rstcode);

        } catch (JSONException e) {
            VelritoLog.e(TAG, "JSONException="
                    + e.getLocalizedMessage());
        } catch (Exception e) {
            VelritoLog.e(TAG, "Exception="
                    + e.getLocalizedMessage());
        }

    }

    /**
     * 解析用户回复问题的结果
     * @param result 包在回调函数里的json文本
     */
    public void parseUserResponse(String result) {
        try {
            int start = result.indexOf("{");
            int end = result.lastIndexOf(")");

            JSONObject jObject = new JSONObject(result.substring(start, end) + "}");

            int rstcode = jObject.getInt("code");
            map.put("code", rstcode);
            // 4900 stores the success text. 4901, 1010 and 4902 each store a failure text with the
            // code appended, and other codes store only the code.
            switch (rstcode) {
                case 4900:
                    map.put("message", getString(context, "eff_cs_response_success"));
                    break;
                case 4901:
                    StringBuffer errorString4901 = new StringBuffer();
                    errorString4901.append(getString(context, "eff_cs_response_error")).append(getString(context, "velrito_error_code")).append(rstcode);
                    map.put("message", errorString4901.toString());
                    break;
                case 1010:
                    StringBuffer errorStringNameError= new StringBuffer();
                    errorStringNameError.append(getString(context, "eff_cs_response_name_error")).append(getString(context, "velrito_error_code")).append(rstcode);
                    map.put("message", errorStringNameError.toString());
                    break;
                case 4902:
                    StringBuffer errorString4902 = new StringBuffer();
                    errorString4902.append(getString(context, "eff_cs_response_fail")).append(getString(context, "velrito_error_code")).append(rstcode);
                    map.put("message", errorString4902.toString());
                    break;
            }
        } catch (JSONException e) {
            VelritoLog.e(TAG, "JSONException="
                    + e.getLocalizedMessage());
        } catch (Exception e) {
            VelritoLog.e(TAG, "Exception="
                    + e.getLocalizedMessage());
        }

    }

    /**
     * Receives JSON that is already parsed, from the JSON request path. 4900 gives the success
     * text, and any other code gives a failure text with the code appended. A missing code is
     * printed and leaves the map empty.
     */
    public void parseQuestionSolve(JSONObject result) {
        try {
            int rstcode = result.getInt("code");
            map.put("code", rstcode);
            if (rstcode == 4900) {
                map.put("message", getString(context, "eff_cs_mark_success"));

            } else {
                StringBuffer errorString4902 = new StringBuffer();
                errorString4902.append(getString(context, "eff_cs_mark_fail")).append(getString(context, "velrito_error_code")).append(rstcode);
                map.put("message", errorString4902.toString());
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 请求用户的全部问题
     * @param efunUser 当前用户
     * @param page 页码
     */
    public void requestAllQuestion(VelritoUser efunUser, int page) {
        HashMap<String, String> postMap = new HashMap<String, String>();
        postMap.put("userid", efunUser.getLoginId());
        postMap.put("pageid", page + "");
        //每页固定10条
        postMap.put("pagesize",10 + "");
        // The request type passed here comes back to stringRequestHandle, which uses it to pick
        // parseQuestionList; the detail and reply calls below are routed the same way by their own
        // constants.
        getStringRequest("http://cs.gameplatform.example/question/gameQuestion.do?method=js_getQuestionListMobile", VelritoConfig.VELRITO_CS_ALL_QUESTION, null, postMap);
    }

    /**
     * 请求问题详情
     * @param efunUser 当前用户
     * @param qid 问题id
     */
    public void requestQuestionDetail(VelritoUser efunUser, int qid) {
        HashMap<String, String> postMap = new HashMap<String, String>();
        postMap.put("gqid", qid + "");
        postMap.put("userid", efunUser.getLoginId());
        getStringRequest("http://cs.gameplatform.example/question/gameQuestion.do?method=js_getQuestionMobile", VelritoConfig.VELRITO_CS_SIG_QUESTION,
                null, postMap);
    }

    /**
     * 用户回复问题
     * @param efunUser 当前用户
     * @param gqid 问题id
     * @param content 回复内容
     */
    public void userResponseQuestion(VelritoUser efunUser, int gqid, String content) {
        HashMap<String, String> postMap = new HashMap<String, String>();
        postMap.put("gqid", gqid + "");
        postMap.put("userid", efunUser.getLoginId());
        postMap.put("content", content);
        getStringRequest("http://cs.gameplatform.example/question/gameQuestion.do?method=js_answerMobile",VelritoConfig.VELRITO_USER_RESPONSE,null, postMap);
    }

    /**
     * 请求评价问题
     * @param efunUser 当前用户
     * @param gqid 问题id
     * @param mark 评分
     */
    public void requestGiveMark(VelritoUser efunUser, int gqid, int mark) {
        HashMap<String, String> postMap = new HashMap<String, String>();
        postMap.put("gqid", gqid + "");
        postMap.put("userid", efunUser.getLoginId());
        postMap.put("mark", mark + "");
        // This is the only call in the class made as a JSON request, so its reply goes to
        // jsonRequestHandle rather than stringRequestHandle.
        getJsonRequest("http://cs.gameplatform.example/question/gameQuestion.do?method=js_mobile_givemark",VelritoConfig.VELRITO_QUESTION_SOLVE, null, postMap);
    }



    @Override
    public void jsonRequestHandle(JSONObject result, int requestType) {
        map = getEmptyMap();
        // Only the rating type is parsed here; any other type leaves the map as getEmptyMap
        // returned it.
        switch (requestType) {
            case VelritoConfig.VELRITO_QUESTION_SOLVE:
                parseQuestionSolve(result);
                break;
            default:
                break;
        }
    }

    /**
     * 这几个接口返回的都是String类的
     * @param result 返回的文本
     * @param requestType 请求类型
     */
    @Override
    public void stringRequestHandle(String result, int requestType) {
        map = getEmptyMap();
        // Request types with no case leave the map as getEmptyMap returned it.
        switch (requestType) {
            case VelritoConfig.VELRITO_CS_ALL_QUESTION:
                parseQuestionList(result);
                break;
            case VelritoConfig.VELRITO_CS_SIG_QUESTION:
                parseQuestionDetail(result);
                break;
            case VelritoConfig.VELRITO_USER_RESPONSE:
                parseUserResponse(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void requestFailHandle(VolleyError error, int requestType) {
        map = getEmptyMap();
        map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
        map.put("message", error.getMessage());
    }

    /**
     * Looks up a string resource by name in the app's own package at run time, so every name used
     * above must exist as a string resource. getIdentifier returns 0 for an unknown name, and
     * getString then throws Resources.NotFoundException, which the string parsers' generic catch
     * only logs.
     */
    public String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name,
                "string", context.getPackageName()));
    }
}
