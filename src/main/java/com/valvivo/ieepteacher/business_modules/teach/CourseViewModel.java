/*
 * Wraps the teacher app's course endpoints: weekly plans, past plans, the choices for one plan
 * slot, daily and past courses, homework and observation records. Every public method follows one
 * path. It fills a string map of form parameters, adds a "key" value, builds the URL from
 * AppConfig.MAIN_GATEWAY and passes both to ViewModel.callInterface. An inner listener gets the
 * gateway's result. For read endpoints, a zero errcode means the payload is a JSON string that
 * Gson turns into entity objects before the caller's listener sees it. Methods share no fields, so
 * each call is independent of earlier calls on this object.
 */
package com.valvivo.ieepteacher.business_modules.teach;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.business_modules.teach.entity.ChooseCourse;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;
import com.valvivo.ieepteacher.business_modules.teach.entity.ObserveRecord;
import com.valvivo.ieepteacher.business_modules.teach.entity.RecordItem;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekCourse;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekHistoryPlan;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekPlan;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Callers get results only through the OnAppRequestListener they pass, since every method returns
 * void. The object in that callback depends on the endpoint and errcode: an entity, a list of
 * entities, or the gateway's own payload.
 */
public class CourseViewModel {

    /**
     * Debugging tag
     */
    public static final String TAG = "CourseViewModel";

    /**
     * Course view model singleton
     */
    private static CourseViewModel courseViewModel;

    /**
     * Gets the course view model singleton
     *
     * @return CourseViewModel single case
     */
    public static CourseViewModel getInstance() {
        // The instance is created on the first call, and every later call returns the stored one.
        if (null == courseViewModel) {
            courseViewModel = new CourseViewModel();
        }

        return courseViewModel;
    }

    /**
     * Fetches the current week's plan and hands the caller a single WeekPlan rather than a list.
     */
    public void coursePlanByWeek(final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String, String> paramsMap = new HashMap<>();
        // The key is the MD5 of the stored account's cid followed by the salt constant. A stored
        // account is therefore needed before this call, because getCid() is read while the request
        // is still being built.
        paramsMap.put("key",AppUtils.Md5(SharedPreferencesHelper.getAccount().getCid()+"YOUR_SIGN_SALT"));

        // No separator is added here, so the endpoint path is appended directly to the value of
        // MAIN_GATEWAY; the same holds for every URL below.
        String url = AppConfig.MAIN_GATEWAY + "course/coursePlanByWeek";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    // Only a zero errcode carries a payload to parse. Any other errcode passes
                    // through untouched, together with the gateway's errmsg and object.
                    if (errcode == 0) {
                        // The raw JSON is logged at error level on every successful response,
                        // before parsing.
                        UtilsLog.e(TAG, "result:" + object);
                        Gson gson = new Gson();
                        // Gson builds an ArrayList for a List type, so the cast holds, and only
                        // the first WeekPlan is kept. An empty array makes get(0) throw. The
                        // assignment then never completes, so the catch still holds the raw JSON
                        // string in object.
                        object = ((ArrayList<WeekPlan>) gson.fromJson((String) object, new TypeToken<List<WeekPlan>>() {
                        }.getType())).get(0);
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取课程本周计划 json解析异常");
                    // Failures here include a payload that is not a String (ClassCastException),
                    // malformed JSON and an empty list. In each case the caller gets -1 and "数据异常"
                    // with the unparsed payload, never a partial result.
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * Sends the same parameters and key as coursePlanByWeek, but to the history endpoint. The
     * whole parsed list is passed on, so an empty array yields an empty list and counts as
     * success.
     */
    public void coursePlanByWeekHistory(final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        paramsMap.put("key",AppUtils.Md5(SharedPreferencesHelper.getAccount().getCid()+"YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/coursePlanByWeekHistory";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    if (errcode == 0) {
                        UtilsLog.e(TAG, "result:" + object);
                        Gson gson = new Gson();
                        // Without a get(0), nothing here can fail on an empty array; only a
                        // payload that is not a String, or malformed JSON, reaches the catch.
                        object = gson.fromJson((String) object, new TypeToken<List<WeekHistoryPlan>>() {
                        }.getType());
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取课程往期计划 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * Lists the courses of one week. The week argument is sent as given and is not checked here.
     */
    public void coursePlanGetList(String week, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        paramsMap.put("week", week);
        // "now" is today's date from TimeUtil.getCurrentTimeYMD(), taken when the request is built
        // rather than when the answer arrives.
        paramsMap.put("now", TimeUtil.getCurrentTimeYMD());
        paramsMap.put("key", AppUtils.Md5(SharedPreferencesHelper.getAccount().getCid()+"YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/coursePlanGetList";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    if (errcode == 0) {
                        UtilsLog.e(TAG, "result:" + object);
                        Gson gson = new Gson();
                        // The parsed entries are WeekCourse objects, the same type that
                        // coursePlanGetCourse and coursePlanSave take to name a slot.
                        object = gson.fromJson((String) object, new TypeToken<List<WeekCourse>>() {}.getType());
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取课程往期计划 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other plan calls, this key is hashed from plan_id, not from the account cid. The
     * id sent and the id hashed are therefore always the same string. The result is forwarded
     * without parsing, whatever its errcode.
     */
    public void coursePlanSend(String plan_id, String from, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        paramsMap.put("plan_id", plan_id);
        paramsMap.put("from", from);
        paramsMap.put("key", AppUtils.Md5(plan_id + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/coursePlanSend";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                if (listener != null) {
                    listener.onAppRequest(errcode, errmsg, object);
                }
            }
        });
    }

    /**
     * Asks for the choices of one slot, named by the plan_id, week_time and meridiem read from
     * weekCourse, plus today's date. weekCourse must not be null. A zero errcode's payload is
     * parsed as one ChooseCourse object, not a list.
     */
    public void coursePlanGetCourse(WeekCourse weekCourse, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        paramsMap.put("now", TimeUtil.getCurrentTimeYMD());
        paramsMap.put("plan_id", weekCourse.getPlan_id());
        paramsMap.put("week_time", weekCourse.getWeek_time());
        paramsMap.put("meridiem", weekCourse.getMeridiem());
        paramsMap.put("key", AppUtils.Md5(SharedPreferencesHelper.getAccount().getCid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/coursePlanGetCourse";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    if (errcode == 0) {
                        UtilsLog.e(TAG, "result:" + object);
                        Gson gson = new Gson();
                        // Gson maps a JSON object here. A JSON array or malformed text throws and
                        // is reported to the caller as -1 with the raw string.
                        object = gson.fromJson((String) object, ChooseCourse.class);
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取主课程和活动日 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * Saves up to two choices for one slot. Indexes 0 and 1 are always read, so a list shorter
     * than two throws IndexOutOfBoundsException before any request is made. Entries past index 1
     * are ignored. Either entry may be null, and a non-null entry is used only if it is a
     * ChooseCourse.Detail, Course or Selected.
     */
    public void coursePlanSave(List<Object> list, WeekCourse weekCourse, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        // The +"" turns each value into text, and a null getter result becomes the text "null"
        // rather than leaving the parameter out. The same applies to every concatenation below.
        paramsMap.put("plan_id", weekCourse.getPlan_id()+"");
        paramsMap.put("week_time", weekCourse.getWeek_time()+"");
        paramsMap.put("meridiem", weekCourse.getMeridiem()+"");
        // The four branches cover every null pattern of the two entries, so exactly one runs. When
        // both are null, all four slot fields are sent as empty strings, so the server still
        // receives every key.
        if (list.get(0) == null && list.get(1) == null) {
            paramsMap.put("temp_id1", "");
            paramsMap.put("temp_id2", "");
            paramsMap.put("activity1", "");
            paramsMap.put("activity2", "");

        } else if (list.get(0) != null && list.get(1) == null) {
            // Only the first entry is set, so it fills slot 1 and slot 2 goes out empty. Detail
            // and Selected supply temp_id and activity. Course supplies its ID and lines for the
            // same two fields.
            if (list.get(0) instanceof ChooseCourse.Detail) {
                ChooseCourse.Detail detail = (ChooseCourse.Detail) list.get(0);
                paramsMap.put("temp_id1", detail.getTemp_id()+"");
                paramsMap.put("activity1", detail.getActivity()+"");

            }
            else if (list.get(0) instanceof ChooseCourse.Course) {
                ChooseCourse.Course course1 = (ChooseCourse.Course) list.get(0);
                paramsMap.put("temp_id1", course1.getID()+"");
                paramsMap.put("activity1", course1.getLines()+"");

            }
            else if (list.get(0) instanceof ChooseCourse.Selected) {
                ChooseCourse.Selected selected = (ChooseCourse.Selected) list.get(0);
                paramsMap.put("temp_id1", selected.getTemp_id()+"");
                paramsMap.put("activity1", selected.getActivity()+"");

            }
            // An entry of any other type matches none of the branches above. temp_id1 and
            // activity1 are then missing from the map, while slot 2 is still sent empty.
            paramsMap.put("temp_id2", "");
            paramsMap.put("activity2", "");

        } else if (list.get(1) != null && list.get(0) == null) {
            // Only the second entry is set, so it is shifted into slot 1. Example: for [null, a
            // Course whose getID() gives 7 and getLines() gives "x"], the request sends temp_id1
            // "7", activity1 "x", and empty temp_id2 and activity2.
            if (list.get(1) instanceof ChooseCourse.Detail) {
                ChooseCourse.Detail detail = (ChooseCourse.Detail) list.get(1);
                paramsMap.put("temp_id1", detail.getTemp_id() + "");
                paramsMap.put("activity1", detail.getActivity() + "");
            } else if (list.get(1) instanceof ChooseCourse.Course) {
                ChooseCourse.Course course1 = (ChooseCourse.Course) list.get(1);
                paramsMap.put("temp_id1", course1.getID() + "");
                paramsMap.put("activity1", course1.getLines() + "");

            } else if (list.get(1) instanceof ChooseCourse.Selected) {
                ChooseCourse.Selected selected = (ChooseCourse.Selected) list.get(1);
                paramsMap.put("temp_id1", selected.getTemp_id() + "");
                paramsMap.put("activity1", selected.getActivity() + "");
            }
            paramsMap.put("temp_id2", "");
            paramsMap.put("activity2", "");

        } else if (list.get(1) != null && list.get(0) != null) {
            // Both entries are set: index 0 fills slot 1 and index 1 fills slot 2, each with the
            // same type mapping as above.
            if (list.get(0) instanceof ChooseCourse.Detail) {
                ChooseCourse.Detail detail = (ChooseCourse.Detail) list.get(0);
                paramsMap.put("temp_id1", detail.getTemp_id() + "");
                paramsMap.put("activity1", detail.getActivity() + "");
            } else if (list.get(0) instanceof ChooseCourse.Course) {
                ChooseCourse.Course course1 = (ChooseCourse.Course) list.get(0);
                paramsMap.put("temp_id1", course1.getID() + "");
                paramsMap.put("activity1", course1.getLines() + "");

            } else if (list.get(0) instanceof ChooseCourse.Selected) {
                ChooseCourse.Selected selected = (ChooseCourse.Selected) list.get(0);
                paramsMap.put("temp_id1", selected.getTemp_id() + "");
                paramsMap.put("activity1", selected.getActivity() + "");
            }
            // The second entry is mapped on its own. A mixed pair such as a Detail then a Course
            // works, with each slot read through its own type.
            if (list.get(1) instanceof ChooseCourse.Detail) {
                ChooseCourse.Detail detail = (ChooseCourse.Detail) list.get(1);
                paramsMap.put("temp_id2", detail.getTemp_id() + "");
                paramsMap.put("activity2", detail.getActivity() + "");
            } else if (list.get(1) instanceof ChooseCourse.Course) {
                ChooseCourse.Course course1 = (ChooseCourse.Course) list.get(1);
                paramsMap.put("temp_id2", course1.getID() + "");
                paramsMap.put("activity2", course1.getLines() + "");

            } else if (list.get(1) instanceof ChooseCourse.Selected) {
                ChooseCourse.Selected selected = (ChooseCourse.Selected) list.get(1);
                paramsMap.put("temp_id2", selected.getTemp_id() + "");
                paramsMap.put("activity2", selected.getActivity() + "");
            }
        }

        // This endpoint's key is the fixed save-key constant itself, not an MD5 of an id. It is
        // therefore the same for every account and plan.
        paramsMap.put("key", "YOUR_SAVE_KEY");

        String url = AppConfig.MAIN_GATEWAY + "course/coursePlanSave";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                // The save result is logged and forwarded unparsed, with the gateway's errcode and
                // message unchanged.
                UtilsLog.e(TAG, "result = " + object);
                if (listener != null) {
                    listener.onAppRequest(errcode, errmsg, object);
                }
            }
        });
    }

    /**
     * 获取某天课程
     * @param course_date
     */
    public void courseGetdetail(String course_date, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        // course_date is forwarded as given. This key is hashed from AppContext's current uid
        // rather than the stored account's cid, as in every homework and observation call below.
        paramsMap.put("course_date", course_date);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        // The V2 path. courseGetdetailV1 sends the same parameters and parses the same
        // List<Course>, calling the unversioned path instead.
        String url = AppConfig.MAIN_GATEWAY + "course/courseGetdetailV2";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    if (errcode == 0) {
                        UtilsLog.e(TAG, "result:" + object);
                        Gson gson = new Gson();
                        object = gson.fromJson((String) object, new TypeToken<List<Course>>() {}.getType());
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取本日课程 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * Identical to courseGetdetail except for the endpoint path, so a caller can switch between
     * the two without changing how it reads the result.
     */
    public void courseGetdetailV1(String course_date, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        paramsMap.put("course_date", course_date);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseGetdetail";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    if (errcode == 0) {
                        UtilsLog.e(TAG, "result:" + object);
                        Gson gson = new Gson();
                        object = gson.fromJson((String) object, new TypeToken<List<Course>>() {
                        }.getType());
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取本日课程 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * 获得历史课程
     */
    public void courseHistoryGetlist(String currentdate, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        // The caller's currentdate is sent under the name year_term and passed through without
        // checks or reformatting.
        paramsMap.put("year_term", currentdate);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseHistoryGetlistV2";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    if (errcode == 0) {
                        UtilsLog.e(TAG, "result:" + object);
                        Gson gson = new Gson();
                        // An empty array parses to an empty list and is reported to the caller as
                        // success, not as an error.
                        object = gson.fromJson((String) object, new TypeToken<List<Course>>() {}.getType());
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取历史课程 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * 获得当前作业详情
     * @param activity_id
     * @param listener
     */
    public void courseHomeworkGetmodel(String activity_id, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String, String> paramsMap = new HashMap<>();
        // activity_id names the activity whose homework is fetched, and the key uses the current
        // uid.
        paramsMap.put("activity_id", activity_id);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseHomeworkGetmodel";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    if (errcode == 0) {
                        UtilsLog.e(TAG, "courseHomeworkGetmodel:" + object);
                        Gson gson = new Gson();
                        // Only the first Course of the returned list is passed on. An empty array
                        // makes get(0) throw, and the caller then receives -1 with the raw JSON.
                        object = ((List<Course>) gson.fromJson((String) object, new TypeToken<List<Course>>() {
                        }.getType())).get(0);
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取当前作业 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * 发布或更新 作业
     *
     * @param activity_id
     * @param listener
     */
    public void courseHomeworkUpdate(String activity_id, String homework, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String, String> paramsMap = new HashMap<>();
        // The homework text goes into the form map unchanged. Nothing is parsed on return, so the
        // caller receives the gateway's raw payload even on success.
        paramsMap.put("activity_id", activity_id);
        paramsMap.put("homework", homework);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseHomeworkUpdate";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                if (listener != null) {
                    listener.onAppRequest(errcode, errmsg, object);
                }
            }
        });
    }

    /**
     * 发送作业
     *
     * @param activity_id
     * @param listener
     */
    public void courseHomeworkSend(String activity_id, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String, String> paramsMap = new HashMap<>();
        // Only the activity id and key are sent, and the outcome is forwarded exactly as received.
        paramsMap.put("activity_id", activity_id);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseHomeworkSend";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                if (listener != null) {
                    listener.onAppRequest(errcode, errmsg, object);
                }
            }
        });
    }

    /**
     * 获得观察记录详情
     * @param activity_id
     * @param listener
     */
    public void courseActivityAssessGetModel(String activity_id, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        // activity_id selects the activity whose observation record is returned.
        paramsMap.put("activity_id", activity_id);
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseActivityAssessGetModel";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                try {
                    if (errcode == 0) {
                        UtilsLog.e(TAG, "courseActivityAssessGetModel:" + object);
                        Gson gson = new Gson();
                        // The record is parsed as one ObserveRecord. A JSON array or malformed
                        // text fails to map and lands in the catch, which reports -1 with the raw
                        // payload.
                        object = gson.fromJson((String) object, ObserveRecord.class);
                    }

                    if (listener != null) {
                        listener.onAppRequest(errcode, errmsg, object);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取观察记录 json解析异常");
                    if (listener != null) {
                        listener.onAppRequest(-1, "数据异常", object);
                    }
                }
            }
        });
    }

    /**
     * 添加观察记录
     * @param recordItem
     * @param listener
     */
    public void courseActivityAssessAdd(RecordItem recordItem, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        // Add sends every RecordItem field except ID. orderno and state are turned into text with
        // +"", which also works if those getters return numbers. The response is forwarded without
        // parsing.
        paramsMap.put("activity_id", recordItem.getActivity_id());
        paramsMap.put("ctype", recordItem.getCtype());
        paramsMap.put("body", recordItem.getBody());
        paramsMap.put("describe", recordItem.getDescribe());
        paramsMap.put("orderno", recordItem.getOrderno()+"");
        paramsMap.put("state", recordItem.getState()+"");
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseActivityAssessAdd";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                if (listener != null) {
                    listener.onAppRequest(errcode, errmsg, object);
                }
            }
        });
    }

    /**
     * 修改观察记录
     * @param recordItem
     * @param listener
     */
    public void courseActivityAssessUpdate(RecordItem recordItem, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        // Update sends the same fields as courseActivityAssessAdd plus ID, which names the record
        // to change. Every field is sent again, not only the ones that changed.
        paramsMap.put("ID", recordItem.getID());
        paramsMap.put("activity_id", recordItem.getActivity_id());
        paramsMap.put("ctype", recordItem.getCtype());
        paramsMap.put("body", recordItem.getBody());
        paramsMap.put("describe", recordItem.getDescribe());
        paramsMap.put("orderno", recordItem.getOrderno()+"");
        paramsMap.put("state", recordItem.getState()+"");
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseActivityAssessUpdate";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                if (listener != null) {
                    listener.onAppRequest(errcode, errmsg, object);
                }
            }
        });
    }

    /**
     * 删除观察记录
     * @param recordItem
     * @param listener
     */
    public void courseActivityAssessDelete(RecordItem recordItem, final OnAppRequestListener listener) {
        // Set server interface parameter
        HashMap<String,String> paramsMap = new HashMap<>();
        // Delete reads only the record's ID from the RecordItem and ignores its other fields. The
        // result passes straight to the caller's listener.
        paramsMap.put("ID", recordItem.getID());
        paramsMap.put("key", AppUtils.Md5(AppContext.getInstance().getCurrentUid() + "YOUR_SIGN_SALT"));

        String url = AppConfig.MAIN_GATEWAY + "course/courseActivityAssessDelete";

        // Network request results
        ViewModel.getInstance().callInterface(url, paramsMap, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int errcode, String errmsg, Object object) {
                if (listener != null) {
                    listener.onAppRequest(errcode, errmsg, object);
                }
            }
        });
    }


}
