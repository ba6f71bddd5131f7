/*
 * Keeps a table of numbered StepInfo records, each tied to a ViewPageContainer. A step's id
 * travels between screens as a long intent extra under stepinfo_id. Callers then look the step up,
 * or pop it, by that id, or reach it through a WebView whose tag is a ViewPageContainer.
 */
package vn.lanlevia.android.model;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Hashtable;

import vn.lanlevia.android.ui.view.ViewPageContainer;

public class StepPool {

    public static final String KEY_STEP_INFO_ID = "stepinfo_id";
    /**
     * Ids start at 10, so the 0 that getStepInfoId returns when none is found never matches a step
     * made here. Example: the first addStep gets 10, the next gets 11.
     */
    private long mStepCount = 10;
    public Hashtable<Long, StepInfo> mHashSteps = new Hashtable<>();

    public StepInfo getStepWithId(long stepId) {
      return mHashSteps.get(stepId);
    }

    /**
     * Returns null and changes nothing when the id is absent.
     */
    public StepInfo popStepWithId(long stepId) {
        StepInfo existingStep = mHashSteps.get(stepId);
        if (existingStep != null) {
            // remove
            mHashSteps.remove(stepId);
        }
        return existingStep;
    }

    public StepInfo addStep(ViewPageContainer viewPage) {
        StepInfo step = new StepInfo();
        step.mViewPageContainer = viewPage;
        synchronized (this) {
            // The counter is incremented under the lock so concurrent adds get distinct ids;
            // Hashtable synchronizes the put by itself.
            step.mStepId = mStepCount++;
        }
        mHashSteps.put(step.mStepId, step);
        return step;
    }

    public StepInfo getPrevStepInfoFromWebView(WebView webView) {
      if (webView != null) {
          Object objTag = webView.getTag();
          if (objTag != null && objTag instanceof ViewPageContainer) {
              ViewPageContainer viewPageContainer = (ViewPageContainer) objTag;
              // This looks up the container's previous step, not its own.
              long stepId = viewPageContainer.mPrevStepId;
              return mHashSteps.get(stepId);
          }
      }
      return null;
    }

    public static void addStepInfo(Intent intent, StepInfo stepInfo) {
        intent.putExtra(KEY_STEP_INFO_ID, stepInfo.mStepId);
    }

    public static void addStepInfo(Intent intent, WebView webView) {
        if (webView != null) {
            Object objTag = webView.getTag();
            if (objTag != null && objTag instanceof ViewPageContainer) {
                ViewPageContainer viewPageContainer = (ViewPageContainer) objTag;
                // Only ids above 0 are written, and otherwise the intent is left unchanged.
                if (viewPageContainer.mStepInfo != null && viewPageContainer.mStepInfo.mStepId > 0) {
                    intent.putExtra(KEY_STEP_INFO_ID, viewPageContainer.mStepInfo.mStepId);
                }
            }
        }
    }

    /**
     * Returns 0 when the bundle is null or holds no step id.
     */
    public static long getStepInfoId(Bundle savedInstanceState) {
        long stepinfoId = 0;

        if (savedInstanceState != null) {
            stepinfoId = savedInstanceState.getLong(KEY_STEP_INFO_ID, 0);
        }
        return stepinfoId;
    }
}
