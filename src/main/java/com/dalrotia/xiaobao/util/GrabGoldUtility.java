/*
 * Schedules a once-a-day gold grab around 20:00 local time inside a fixed promotion window, and
 * first uploads any gold left unclaimed from an earlier grab. initGrabGold reads the countdown
 * state kept in MyApp. It then either polls each second until a random lead time before 20:00,
 * resumes a saved countdown, or asks the server at once. getDataFromNet stores the gold list and
 * countdown, then either opens GrabGold or hands the delay to startCountDown. hasGrab and
 * doBeforePause cancel both timers, and a cancelled Timer or TimerTask cannot be scheduled again,
 * so initGrabGold must run again to build new ones before any later scheduling.
 */
package com.dalrotia.xiaobao.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.GrabGold;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabGoldUtility {

    //定义半个小时时间
    public static final long halfAnHour = 30*60*1000;
    //定义五分钟时间
    public static final long fiveMinute = 5*60*1000;

    /**
     * timer polls each second for the lead time, and timerCountDown fires taskStartGrab once; all
     * four are rebuilt on every initGrabGold call and are cancelled but never set back to null.
     */
    public Timer timer;
    public Timer timerCountDown;
    public TimerTask task;
    public TimerTask taskStartGrab;
    public Context context;
    public boolean hasGrab = false;
    private static GrabGoldUtility instance = null;
    //距活动开始4-6分钟之间的随机时间(毫秒)
    public int randTime = 0;
    /**
     * Today's 20:00 in epoch milliseconds, read by the polling task on each tick.
     */
    public long startTime;
    /**
     * Milliseconds left until the grab. -1 means no countdown is known; MyApp keeps a copy, paired
     * with lastCountTime, the moment the copy was saved (0 when none).
     */
    public Long countDown;
    public long lastCountTime;



    public GrabGoldUtility(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates one shared instance without locking; later calls ignore their context, and
     * the first one must be an Activity because getDataFromNet casts it.
     */
    public static GrabGoldUtility getInstance(Context context) {
        if (instance == null) {
            instance = new GrabGoldUtility(context);
        }
        return instance;
    }



    //初始化通知抢金币
    public void initGrabGold() {

        //从本地取出倒计时时间
        countDown = MyApp.getCountDown();

        System.out.println("----------initGrabGold----------");

        //当前系统时间
        long currentTime = System.currentTimeMillis();
        // Bounds of the promotion window; outside it the method only logs.
        long activityStartTime = StringUtils.parseDate("2015-05-01 00:00:00").getTime();
        long activityEndTime = StringUtils.parseDate("2015-05-03 23:59:59").getTime();

        //判断当前系统时间是否在指定日期范围内，如果是则继续执行抢金币，否则不再做任何事
        if (currentTime >= activityStartTime && currentTime <= activityEndTime) {
            //如果用户已登录，并且map不为空，并且map中存在抢到的金币，立即把得到的金币发到小金库
            if (MyApp.getTicket() != null) {
                // The stored string has the Map.toString form, e.g. "{10=2, 5=1}"; the length
                // check skips an empty map "{}".
                String goldMapStr = MyApp.getGoldMapStr();
                if (!TextUtils.isEmpty(goldMapStr)) {
                    //如果不为空，并且字符串得长度大于2，表示用户还没有领取抢到得金币
                    if (goldMapStr.length()>2) {
                        System.out.println("----------有未领取的金币----------");
                        int sum = 0;
                        Map<Integer, Integer> goldsMap = new HashMap<Integer, Integer>();
                        AsyncTaskRequestAPI requestGrabSuccess = new AsyncTaskRequestAPI(MyApp.getInstance());
                        RequestPacket packet = new RequestPacket();
                        packet.api = "/?json=gender/grab_gold_ok";

                        //去掉Map两端的花括号
                        goldMapStr = goldMapStr.substring(1, goldMapStr.length() - 1);

                        //把Map字符串拆成"金币面额=数量"的条目
                        String[] goldNumbers = goldMapStr.split(", ");

                        System.out.println("------------mapString-----------"+goldMapStr);

                        //遍历这些金币，并计算其总和，并重新生成Map
                        for (String goldNumber : goldNumbers) {
                            String[] arrGoldMap = goldNumber.split("=");
                            int key = Integer.parseInt(arrGoldMap[0]);
                            int value = Integer.parseInt(arrGoldMap[1]);
                            sum = sum + key*value;
                            goldsMap.put(key, value);
                        }

                        if (goldsMap != null) {
                            packet.addArgument("userId", MyApp.getTicket().UserId);
                            packet.addArgument("golds", goldsMap.toString());
                            packet.addArgument("goldsSum", sum);
                            requestGrabSuccess.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
                                @Override
                                public void OnPostExecute(ResponsePacket response) {
                                    // A failed upload puts the gold back, so a later start sends it again.
                                    if (response.Error != null) {
                                        MyApp.saveGoldMapStr(goldsMap.toString());
                                    }
                                }
                            });
                            // The request runs asynchronously, so the stored map is cleared right
                            // after it is sent and before the callback; on error the callback
                            // writes the map back.
                            requestGrabSuccess.execute(packet);
                            System.out.println("------用户已登录，恭喜你抢到" + sum + "金币，已发到小金库---------");
                            //发完金币之后把本地map置空
                            MyApp.saveGoldMapStr("");
                            // Records today as the last grab date, so the date check below skips
                            // scheduling for today. On a first call the timer fields are still
                            // null and are skipped.
                            hasGrab();
                        }
                    }
                }
            }

            //如果上次抢金币日期不是今天则开始或继续执行
            String dateNow = StringUtils.formatDateTime(new Date(), "yyyy-MM-dd");
            String lastGrabDate = MyApp.getLastGrabDate();
            // The grab is set up at most once per calendar day.
            if (!dateNow.equals(lastGrabDate)) {
                //活动开始时间
                startTime = StringUtils.parseDate(dateNow + " 20:00:00").getTime();
                //计算当前系统时间到活动开始的时间，大于0表示没到20点活动没开始，，小于0表示现在已过了活动开始时间
                long time = startTime - currentTime;
                System.out.println("-------当前本地时间到活动开始time--------  " + time);

                // Entering at 19:45 gives time = 900,000 and continues; entering at 21:00 gives
                // -3,600,000 and does nothing more.
                if (Math.abs(time) > halfAnHour) {
                    System.out.println("----------当前时间距活动开始时间前后大于半小时，直接返回----------");
                } else {
                    //在活动开始前半小时之内或者活动开始后半小时之内进入应用，生成一个随机时间并保存到本地
                    randTime = MyApp.getRandTime();
                    if (randTime == 0) {
                        // 240,000 plus 0 to 117,999, giving a lead between 240,000 and 357,999 ms
                        // before 20:00.
                        randTime = 4*60*1000+new Random().nextInt(118*1000);
                        MyApp.setRandTime(randTime);
                    }

                    System.out.println("------------随机访问服务器的时间(距离活动开始前4-6分钟)--------------"+ randTime);

                    //倒计时用
                    timerCountDown = new Timer();

                    //倒计时时间到了的时候，请求服务器
                    timer = new Timer();
                    // With randTime = 300,000 and a start at 19:50, the task ticks each second and
                    // at 19:55:00 fetches the list once, then cancels its own timer so it does not
                    // fetch again.
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            long time = startTime - System.currentTimeMillis();
                            System.out.println("-------------开启第一个定时器---countDown必为-1-----------time:" + time+" countDown:" + countDown);
                            if (time < randTime && time >= 0) {
                                getDataFromNet();
                                clearTimerAndTask(timer, task);
                            }
                        }
                    };

                    // Opens GrabGold only when the stored gold list is longer than two characters;
                    // hasGrab runs first so today is recorded and both timers are stopped before
                    // the activity starts.
                    taskStartGrab = new TimerTask() {
                        @Override
                        public void run() {
                            System.out.println("----------如果金币列表不为空，立即开抢------------");
                            if (!TextUtils.isEmpty(MyApp.getGolds())) {
                                if (MyApp.getGolds().length() > 2) {
                                    //清除定时器并记录今天已抢过金币
                                    hasGrab();

                                    //执行抢金币
                                    Intent intent = new Intent(context, GrabGold.class);
                                    context.startActivity(intent);

                                    //立即开抢的时候设置今天为最后一次抢金币日期
                                    System.out.println("------------设置今天为最后一次抢金币日期-------------");
                                }
                            }
                        }
                    };

                    //已保存过倒计时时，根据上次保存的时间重新计算剩余倒计时
                    //必须countDown不为-1时得出的倒计时才是准确的
                    if (countDown != null && countDown != -1L) {
                        long lastCountTime = MyApp.getLastCountTime();
                        if (lastCountTime != 0L) {
                            countDown = countDown - (System.currentTimeMillis() - lastCountTime);
                            System.out.println("-----------已保存过倒计时，重新计算倒计时时间------countDown：" + countDown + "-----LastCountTime:" + MyApp.getLastCountTime());
                            if (countDown > 0L) {
                                //把重新计算得到的倒计时保存到本地
                                MyApp.setCountDown(countDown);
                                MyApp.setLastCountTime(System.currentTimeMillis());
                                //重新开始倒计时
                                startCountDown(countDown);
                                return;
                            } else if (countDown <= 0L && countDown > -GrabGoldUtility.fiveMinute) {
                                System.out.println("-------------在活动开始后5分钟之内进入应用,立刻开始-----------");
                                MyApp.setCountDown(0L);
                                MyApp.setLastCountTime(0L);
                                startCountDown(0L);
                                return;
                            }
                        }
                    }

                    //如果当前时间在活动开始前半小时并且大于随机时间
                    if (time < halfAnHour && time > randTime) {
                        System.out.println("------------在活动开始时间前半小时之内开启定时器检测-------------");
                        if (timer == null) {
                            timer = new Timer("timer");
                        }
                        timer.schedule(task, 0, 1000);

                        //如果当前时间在活动开始前4-6分钟、活动开始后半小时之内进入应用
                    } else if (time < randTime && time > -halfAnHour) {
                        System.out.println("------------在活动开始前4-6分钟之内、活动开始后半小时之内进入应用------countDown："+ MyApp.getCountDown()+"---------time:" + time);
                        if (MyApp.getCountDown() == -1L) {
                            getDataFromNet();
                        }
                    }
                }
            }
            //如果当前日期不在设定日期范围之内，则直接返回
        } else {
            System.out.println("-----------不在指定日期------------");
        }
    }

    //清除相关定时器，重置本地倒计时并记录今天已抢过金币
    public void hasGrab() {
        //清除倒计时前定时器和task
        clearTimerAndTask(timer, task);

        //清除倒计时定时器和task
        clearTimerAndTask(timerCountDown, taskStartGrab);

        //重置本地保存的倒计时
        MyApp.setCountDown(-1L);
        MyApp.setLastCountTime(0);
        MyApp.setLastGrabDate();
    }

    //开始倒计时
    public void startCountDown(long time) {
        System.out.println("----MyApp.getCountDown() "+MyApp.getCountDown()+"-------开始倒计时："+time);
        //清除倒计时前定时器和task
        clearTimerAndTask(timer, task);

        if (timerCountDown == null) {
            timerCountDown = new Timer("timerCountDown");
        }
        timerCountDown.schedule(taskStartGrab, time);
    }

    //应用进入后台就把倒计时剩余时间保存到本地，并清除定时器和task
    public void doBeforePause() {
        //清除倒计时前定时器和task
        clearTimerAndTask(timer, task);

        //清除倒计时定时器和task
        clearTimerAndTask(timerCountDown, taskStartGrab);

        // This local holds the last save time and hides the startTime field.
        long startTime = MyApp.getLastCountTime();
        //用户已经获得倒计时，保存剩余的倒计时时间；没有获得过倒计时则不做保存
        if (startTime != 0L) {
            System.out.println("-----------已获得过倒计时，退出之前先保存新的倒计时时间-------------");
            // No countdown in memory, so the stored state is reset to "none".
            if (countDown == null) {
                System.out.println("------doBeforePause----countDown == null-------startTime:" + startTime);
                MyApp.setLastCountTime(0L);
                MyApp.setCountDown(-1L);
            } else {
                countDown = countDown - (System.currentTimeMillis() - startTime);
                //保存计算得到的新的倒计时时间
                MyApp.setCountDown(countDown);
                MyApp.setLastCountTime(System.currentTimeMillis());
                System.out.println("-------doBeforePause()----countDown：" + countDown + "------------LastCountTime:" + MyApp.getLastCountTime());
            }
        }
    }

    //清除task和定时器的独用方法
    public void clearTimerAndTask(Timer timerOfTake, TimerTask taskOfTake) {
        System.out.println("--------清除定时器和task---------");
        if (taskOfTake != null) {
            taskOfTake.cancel();
        }
        if (timerOfTake != null) {
            timerOfTake.cancel();
        }
    }

    //TimerTask到时时用该方法向服务器请求数据
    public void getDataFromNet() {
        AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(context);
        RequestPacket packet = new RequestPacket();
        packet.api = "/?json=gender/get_grab_gold_list";
        if (MyApp.getTicket() != null) {
            packet.addArgument("userId", MyApp.getTicket().UserId);
        } else {
            packet.addArgument("userId", 0);
        }
        taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket response) {
                // The context must be an Activity; the result is dropped once that Activity is
                // finishing.
                if (!((Activity) context).isFinishing()) {
                    if (response.Error == null) {
                        // Only a body starting with "{" is parsed; any other body is ignored
                        // without changing state.
                        if (response.ResponseHTML.startsWith("{")) {
                            try {
                                JSONObject json = new JSONObject(response.ResponseHTML);
                                //如果金币列表不为空
                                if (!json.isNull("result")) {
                                    String golds = json.getString("result");

                                    System.out.println("---------result-----------" + golds);
                                    //不为空再保存到本地
                                    if (!TextUtils.isEmpty(golds)) {
                                        MyApp.saveGolds(golds);
                                        System.out.println("----------从服务器获得金币列表,并保存到本地----------");
                                    }

                                    // Server countdown: 0 grabs now, a positive value is
                                    // scheduled, and a negative value is only stored.
                                    if (!json.isNull("countDown")) {
                                        countDown = json.getLong("countDown");
                                        MyApp.setCountDown(countDown);
                                        MyApp.setLastCountTime(System.currentTimeMillis());

                                        //倒计时到0就立即开始抢金币
                                        if (countDown == 0L) {
                                            //开始抢金币
                                            if (!TextUtils.isEmpty(MyApp.getGolds())) {
                                                if (MyApp.getGolds().length() > 2) {
                                                    hasGrab();

                                                    //执行抢金币
                                                    Intent intent = new Intent(context, GrabGold.class);
                                                    context.startActivity(intent);

                                                    //立即开抢的时候设置今天为最后一次抢金币日期
                                                    System.out.println("------------倒计时为0，立即开始，设置今天为最后一次抢金币日期-------------");
                                                }
                                            }
                                        } else if (countDown > 0) {
                                            // A positive countdown is scheduled as a one-shot
                                            // delay, and it replaces the polling timer. If the timers
                                            // were already cleared on pause, the saved countdown is
                                            // picked up again on the next start.
                                            try {
                                                startCountDown(countDown);
                                            } catch (IllegalStateException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        System.out.println("---------从服务器获得倒计时-----------" + countDown);
                                    } else {
                                        //不在活动时间
                                        countDown = -1L;
                                        MyApp.setCountDown(countDown);
                                        MyApp.setLastCountTime(0L);
                                        System.out.println("-----不是活动时间----fromNet countDown  " + countDown);
                                    }
                                } else {
                                    //服务器没有返回金币列表
                                    System.out.println("---------金币列表为空------------");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        //网络错误，重置倒计时
                        countDown = -1L;
                        MyApp.setCountDown(countDown);
                        MyApp.setLastCountTime(0L);
                        System.out.println("---------网络错误------------response.Error："+response.Error.Message);
                    }
                }
            }
        });
        taskRequest.execute(packet);
    }

}
