/*
 * Fetches the product category list and paged home-screen products, and posts the parsed results
 * to the handler set with setHandler. Categories arrive with what 1001 as a list of name/code
 * maps, and products arrive with what 1000 as a HomeProductBean. setHandler must be called before
 * either load, because both callbacks send straight to the stored handler. Failed requests and
 * unparsable replies send nothing.
 */
package com.minedor.susugo.activityhelper;

import android.os.Handler;
import android.os.Message;

import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment_helper {

    public static HomeFragment_helper mInstance;
    private Handler mHandler = null;

    private HomeFragment_helper() {

    }

    public static HomeFragment_helper getInstance() {
        if (mInstance == null) {
            mInstance = new HomeFragment_helper();
        }
        return mInstance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void loadCatgory() {
        String url = URLUtil.createURL(
                AppData.CODE_LIST_URL,
                AppData.PRODUCT_CATGORY);

        NetworkUtil.loadData(NetworkUtil.METODO_GET, url.toString(),
                new NetworkUtil.NetCallback() {

                    @Override
                    public void getResult(boolean isSuccess, String Result) {
                        if (isSuccess) {
                            try {
                                // Each array element becomes a map with keys name and code, kept
                                // in server order; for example
                                // {"basiccodedes":"Books","basiccodeno":"01"} becomes {name=Books,
                                // code=01}.
                                List<Map<String, String>> catgorys = new ArrayList<Map<String, String>>();

                                JSONArray jarr = new JSONArray(Result);
                                for (int i = 0; i < jarr.length(); i++) {
                                    Map<String, String> catgory = new HashMap<String, String>();
                                    // An element lacking either field throws JSONException, which
                                    // abandons the whole loop, so no partial list is sent.
                                    JSONObject json = jarr.getJSONObject(i);
                                    String name = json.getString("basiccodedes");
                                    String code = json.getString("basiccodeno");

                                    catgory.put("name", name);
                                    catgory.put("code", code);

                                    catgorys.add(catgory);
                                }

                                Message msg = new Message();
                                msg.what = 1001;
                                msg.obj = catgorys;

                                mHandler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                });

    }

    /**
     * 加载主页面商品
     */
    public void loadHomeProduces(String index, String catgoryCode) {
        try {

            JSONObject json = new JSONObject();
            // index is sent unchanged as curPage, and catgoryCode is sent as commoditytype.
            json.put("curPage", index);
            json.put("commoditytype", catgoryCode);
            String url = URLUtil.createURL(AppData.HOME_PRODUCTS, json);
            NetworkUtil.loadData(NetworkUtil.METODO_POST,
                    url, new NetworkUtil.NetCallback() {

                        @Override
                        public void getResult(boolean isSuccess, String Result) {
                            if (isSuccess) {
                                getModel(Result);
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void getModel(String jsonData) {
        // A JsonSyntaxException is swallowed below, so a malformed reply produces no message.
        try {
            Type listType = new TypeToken<HomeProductBean>() {
            }.getType();
            Gson gson = new Gson();
            // Gson maps the top-level reply straight onto HomeProductBean by field name; fields
            // absent from the reply stay 0 or null.
            HomeProductBean models = gson.fromJson(jsonData, listType);
            Message msg = new Message();
            msg.obj = models;
            msg.what = 1000;

            mHandler.sendMessage(msg);

        } catch (JsonSyntaxException e) {
        }
    }

    /**
     * 数据模型
     *
     */
    public class HomeProductBean {

        /**
         * Page number of this result and total page count, as given in the reply.
         */
        public int curPage;
        public int pageCount;
        /**
         * Products of the page; null when the reply has no preList.
         */
        public List<Product> preList = null;

    }
}
