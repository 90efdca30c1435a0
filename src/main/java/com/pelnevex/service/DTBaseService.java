/*
 * Base IntentService for the app's network work. The REQ_ constants are request codes numbered 1
 * to 45 that tell the kinds of request apart. authUtil is created in onCreate for subclasses to
 * use. execute hands a client task to AsyncTask's shared thread pool.
 */
package com.pelnevex.service;

import android.app.IntentService;
import android.os.AsyncTask;

import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.util.DTAuthUtil;

public abstract class DTBaseService extends IntentService {
  public static final int REQ_LOGIN = 1;
  public static final int REQ_PROFILE = 2;
  public static final int REQ_DEALERSHIP = 3;
  public static final int REQ_DASHBOARD = 4;
  public static final int REQ_NOTIFICATION = 5;

  public static final int REQ_BUREAU_DETAIL = 6;
  public static final int REQ_CREDIT_DETAIL = 7;
  public static final int REQ_CONTRACT_DETAIL = 8;
  public static final int REQ_NEW_BUREAU = 9;
  public static final int REQ_ALTERNATIVE_BUREAU = 10;
  public static final int REQ_BUREAU_LIST = 11;
  public static final int REQ_CREDIT_LIST = 12;
  public static final int REQ_CONTRACT_LIST = 13;
  public static final int REQ_SEARCH_BY_ID = 14;
  public static final int REQ_SEARCH_BY_NAME = 15;
  public static final int REQ_CREDIT_LENDERS = 16;
  public static final int REQ_CREDIT_SUBMIT = 17;
  public static final int REQ_DEALERSHIP_SWITCH = 18;
  public static final int REQ_BUREAU_SEARCH = 19;
  public static final int REQ_CREDIT_SEARCH = 20;
  public static final int REQ_CONTRACT_SEARCH = 21;

  public static final int REQ_CHROME_DESCRIBE_VEHICLE = 22;
  public static final int REQ_CHROME_YEAR = 23;
  public static final int REQ_CHROME_MAKE = 24;
  public static final int REQ_CHROME_MODEL = 25;
  public static final int REQ_CHROME_TRIM = 26;
  public static final int REQ_QUOTE_INCENTIVES = 27;
  public static final int REQ_QUOTE_PAYMENTS = 28;
  public static final int REQ_SAVE_LEAD = 29;
  public static final int REQ_UPDATE_LEAD = 30;
  public static final int REQ_CV_VIN = 31;
  public static final int REQ_CV_STOCK = 32;
  public static final int REQ_CV_SEARCH = 33;
  public static final int REQ_CV_DETAILS = 34;
  public static final int REQ_CV_YEAR = 35;
  public static final int REQ_CV_MAKE = 36;
  public static final int REQ_CV_MODEL = 37;
  public static final int REQ_CV_TRIM = 38;

  public static final int REQ_LEAD_DETAIL = 39;
  public static final int REQ_LEAD_LIST = 40;
  public static final int REQ_LEAD_SEARCH = 41;
  public static final int REQ_LEAD_CREATE = 42;
  public static final int REQ_LEAD_UPDATE = 43;

  public static final int REQ_REGISTER_TOKEN = 44;
  public static final int REQ_SET_BADGE = 45;

  protected DTAuthUtil authUtil;

  /**
   * With redelivery on, an intent whose handling was cut short by the process being killed is
   * delivered again when the service restarts.
   */
  public DTBaseService(String name) {
    super(name);
    setIntentRedelivery(true);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Null until onCreate runs, so subclasses must not use it from their constructors.
    this.authUtil = new DTAuthUtil(this);
  }

  protected void execute(AbstractDTClient task) {
    // The task runs on the shared pool, separate from the service's own worker thread, and in
    // parallel with other tasks submitted there.
    AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
  }

}
