/*
 * Records one playback session. Each phase (api, prepare, pause, buffer, drag) is timed with
 * nanoTime between its start and end calls. If PlayStateMachine accepts the transition, a play
 * event is posted with the duration in milliseconds and the position or positions. Events are
 * built with this session's playSid and pageSid and queued through TaskExecutor. error, complete
 * and close end the session with a finish event, and reset clears the timers and removes the
 * session from PlayActionManager. Only startApi adds the session to the manager.
 */
package com.dalnorix.data.acquisition.manager2.playAction;

import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.type.PlayEventType;
import com.dalnorix.data.acquisition.beanInternal.PlayActionBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.data2.state.PlayStateMachine;
import com.dalnorix.data.acquisition.manager2.BaseManager;
import com.dalnorix.data.acquisition.manager2.TaskExecutor;
import com.dalnorix.data.acquisition.manager2.builder.PlayActionBuilder;
import com.dalnorix.data.acquisition.util.DebugLog;
import com.dalnorix.data.acquisition.util.DeviceUtils;

public class PlayActionSession extends BaseManager implements ISTCPlayAction, ISTCPlayActionInternal {
  private IPlayData playData;
  private PlayStateMachine stateMachine;
  /**
   * Both sids are new UUIDs made per session. The pageSid is generated here, not taken from any
   * page session.
   */
  private final String playSid;
  private final String pageSid;
  private PlayActionManager manager;

  /**
   * Start timestamps in nanoseconds, where 0 means the phase is not running. Each end method needs
   * its start to be non-zero and clears it afterwards.
   */
  private long apiStartTime = 0;
  private long prepareStartTime = 0;
  private long bufferStartTime = 0;
  private long dragStartTime = 0;
  private long pauseStartTime = 0;
  private long dragPosition = 0;
  private long pausePosition = 0;

  public PlayActionSession(PlayActionManager manager, ReportInfo dataCore, ReportSink dataConfig, IPlayData playData) {
    super(dataCore, dataConfig);
    this.manager = manager;
    this.playData = playData;
    stateMachine = new PlayStateMachine();
    playSid = DeviceUtils.generateUuid();
    pageSid = DeviceUtils.generateUuid();
  }

  @Override
  public void startApi() {
    if(!STCBigDataConfig.isREPORT()) return;
    // Added before any data check, and once per call, so calling startApi twice lists this session
    // twice in the manager.
    manager.addAction(this);
    apiStartTime = System.nanoTime();
    DebugLog.logDebug("-PLAY    ", "startApi");
  }

  @Override
  public void endApi() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    if (apiStartTime != 0){
      if(stateMachine.onApi()){
        // Duration in milliseconds. Example: a start of 1,000,000,000 ns and an end of
        // 1,250,000,000 ns gives 250.
        reportEvent(params, PlayEventType.api, Math.abs(System.nanoTime() - apiStartTime) / 1000000, position);
        DebugLog.logDebug("-PLAY    ", "endApi");
      }
      // Cleared even if the state machine refused the event, so a second endApi without a new
      // startApi only logs an error.
      apiStartTime = 0;
    } else {
      DebugLog.logError("-PLAY    ", "You must call startApi() before endApi()!");
    }
  }

  @Override
  public void startPrepare() {
    if(!STCBigDataConfig.isREPORT())return;
    // Unlike startPause and startDrag, this does not check the data, so it can run before play
    // params exist.
    prepareStartTime = System.nanoTime();
    DebugLog.logDebug("-PLAY    ", "startPrepare");
  }

  @Override
  public void endPrepare() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    if (prepareStartTime != 0){
      if (stateMachine.onReady()) {
        reportEvent(params, PlayEventType.ready, Math.abs(System.nanoTime() - prepareStartTime) / 1000000, position);
        DebugLog.logDebug("-PLAY    ", "endPrepare");
      }
      prepareStartTime = 0;
    } else {
      DebugLog.logError("-PLAY    ", "You must call startPrepare() before endPrepare()!");
    }
  }

  @Override
  public void play() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    if (stateMachine.onPlay()){
      // Play has no timer, so the duration is 0.
      reportEvent(params, PlayEventType.play, 0, position);
      DebugLog.logDebug("-PLAY    ", "play");
    }
  }

  @Override
  public void startPause() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    pauseStartTime = System.nanoTime();
    pausePosition = getData().getPlayParams().getCurrent_position();
    DebugLog.logDebug("-PLAY    ", "startPause");
  }

  @Override
  public void endPause() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    if (pauseStartTime != 0){
      if(stateMachine.onPause()){
        // The event carries the position at the end of the pause.
        reportEvent(params, PlayEventType.pause, Math.abs(System.nanoTime() - pauseStartTime) / 1000000, position);
        DebugLog.logDebug("-PLAY    ", "endPause");
      }
      pauseStartTime = 0;
    } else {
      DebugLog.logError("-PLAY    ", "You must call startPause() before endPause()!");
    }
  }

  @Override
  public void startBuffer() {
    if(!STCBigDataConfig.isREPORT())return;
    bufferStartTime = System.nanoTime();
    DebugLog.logDebug("-PLAY    ", "startBuffer");
  }

  @Override
  public void endBuffer() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    if (bufferStartTime != 0){
      if(stateMachine.onBuffer()){
        reportEvent(params, PlayEventType.buffer, Math.abs(System.nanoTime() - bufferStartTime) / 1000000, position);
        DebugLog.logDebug("-PLAY    ", "endBuffer");
      }
      bufferStartTime = 0;
    } else {
      DebugLog.logError("-PLAY    ", "You must call startBuffer() before endBuffer()!");
    }
  }

  @Override
  public void startDrag() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    dragStartTime = System.nanoTime();
    dragPosition = getData().getPlayParams().getCurrent_position();
    DebugLog.logDebug("-PLAY    ", "startDrag");
  }

  @Override
  public void endDrag() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    if (dragStartTime != 0){
      if(stateMachine.onDrag()){
        // The only event with two different positions: where the drag started and where it ended.
        reportEvent(params, PlayEventType.drag, Math.abs(System.nanoTime() - dragStartTime) / 1000000, dragPosition, position);
        DebugLog.logDebug("-PLAY    ", "endDrag");
      }
      dragStartTime = 0;
    } else {
      DebugLog.logError("-PLAY    ", "You must call startDrag() before endDrag()!");
    }
  }

  @Override
  public void error() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    // An accepted error produces two events, error then finish, and then ends the session. The
    // finish is sent whatever onFinish returns.
    if(stateMachine.onError()){
      reportEvent(params, PlayEventType.error, 0, position);
      stateMachine.onFinish();
      reportEvent(params, PlayEventType.finish, 0, position);
      reset();
      DebugLog.logDebug("-PLAY    ", "error");
    }
  }

  @Override
  public void complete() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    // Complete sends no event of its own, only the finish.
    if(stateMachine.onComplete()){
      stateMachine.onFinish();
      reportEvent(params, PlayEventType.finish, 0, position);
      reset();
      DebugLog.logDebug("-PLAY    ", "complete");
    }
  }

  @Override
  public void close() {
    if(!STCBigDataConfig.isREPORT())return;
    if (isInvalid()) return;
    PlayParams params = getData().getPlayParams();
    long position = getData().getPlayParams().getCurrent_position();
    // Stop is reported only when the state machine is not in state 7, 8 or 9. Finish is attempted
    // either way.
    if (stateMachine.getState() != 8 && stateMachine.getState() != 7 && stateMachine.getState() != 9){
      if(stateMachine.onStop()){
        reportEvent(params, PlayEventType.stop, 0, position);
      }
    }
    // The session is reset and removed from the manager only if the machine accepts finish.
    // Otherwise it stays listed.
    if (stateMachine.onFinish()){
      reportEvent(params, PlayEventType.finish, 0, position);
      reset();
      DebugLog.logDebug("-PLAY    ", "close");
    }
  }

  @Override
  public IPlayData getData() {
    return playData;
  }

  @Override
  public int getState() {
    // 暂停中返回6，否则按正在计时的阶段返回对应状态码
    if (pauseStartTime == 0){
      // A running timer takes priority in the order api, prepare, drag, buffer. For example,
      // buffering during a drag returns 5. A machine state of 6 is reported as 4, so 6 here only
      // ever means the pause timer is running.
      if (apiStartTime != 0){
        return 1;
      } else if (prepareStartTime != 0){
        return 2;
      } else if (dragStartTime != 0){
        return 5;
      } else if (bufferStartTime != 0){
        return 3;
      } else if (stateMachine.getState() == 6){
        return 4;
      } else {
        return stateMachine.getState();
      }
    }
    return 6;
  }

  @Override
  public String getPlaySid() {
    return playSid;
  }

  @Override
  public String getPageSid() {
    return pageSid;
  }

  @Override
  public String getPageId() {
    if (playData != null && playData.getPlayParams() != null){
      return playData.getPlayParams().getPage_id();
    }
    // Empty string when there are no play params.
    return "";
  }

  /**
   * Clearing every timer makes any later end call log an error. Removing the session keeps it out
   * of the manager's playing checks.
   */
  private void reset() {
    apiStartTime = 0;
    prepareStartTime = 0;
    bufferStartTime = 0;
    dragStartTime = 0;
    pauseStartTime = 0;
    manager.removeAction(this);
  }

  void reportEvent(PlayParams data, PlayEventType eventType, long duritionTime, long playpos) {
    // The single position is used as both the start and the end position.
    reportEvent(data, eventType, duritionTime, playpos, playpos);
  }

  void reportEvent(PlayParams data, PlayEventType eventType, long duritionTime, long startpos, long endpos) {
    // With no params, nothing is built and the event is dropped after logging.
    if(data == null) {
      DebugLog.logError("-PLAY    ", "playParams is null");
      return;
    }
    PlayActionBean_SDKSDKPrivate bean = new PlayActionBuilder(getContext(), data, pageSid, playSid, eventType, duritionTime).build();
    bean.setStart_play_pos(String.valueOf(startpos));
    bean.setEnd_play_pos(String.valueOf(endpos));
    if (bean != null) {
      post(bean, PlayActionBean_SDKSDKPrivate.class);
    }
  }

  @Override
  public void post(Object data, Class type) {
    TaskExecutor.getInstance().execute(
        new PlayActionPostTask(this, data, type));
  }

  private boolean isInvalid() {
    // Logs an error every time it finds the data invalid.
    boolean isInvalid = getData() == null || getData().getPlayParams() == null;
    if (isInvalid) DebugLog.logError("-PLAY    ", "invalid data");
    return isInvalid;
  }
}
