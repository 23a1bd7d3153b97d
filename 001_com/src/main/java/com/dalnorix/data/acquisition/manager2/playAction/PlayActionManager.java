/*
 * Keeps the play sessions that have been started and answers whether any of them is playing.
 * Sessions from playActionCreate add themselves at the front on startApi and remove themselves on
 * reset, so the list runs newest first. Entries are weak references, and the queries skip any
 * whose session has been collected. isPlaying decides by the state code each session reports from
 * getState.
 */
package com.dalnorix.data.acquisition.manager2.playAction;

import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * ISTCPlayActionManager的实现类，持有所有ISTCPlayActionInternal的弱引用
 */
public class PlayActionManager implements ISTCPlayActionManager {
  private ReportInfo dataCore;
  private ReportSink dataConfig;
  /**
   * Newest session at index 0. Cleared references stay until removeAction runs.
   */
  private ArrayList<WeakReference<ISTCPlayActionInternal>> actions;
  private static volatile PlayActionManager instance;

  private PlayActionManager(ReportInfo dataCore, ReportSink dataConfig) {
    this.dataCore = dataCore;
    this.dataConfig = dataConfig;
    actions = new ArrayList<>();
  }

  /**
   * The arguments are used only by the first call. Later calls ignore them.
   */
  public static PlayActionManager getInstance(ReportInfo dataCore, ReportSink dataConfig) {
    if (instance == null) {
      synchronized (PlayActionManager.class) {
        if (instance == null) {
          instance = new PlayActionManager(dataCore, dataConfig);
        }
      }
    }
    return instance;
  }

  @Override
  public ISTCPlayAction playActionCreate(IPlayData data) {
    return new PlayActionSession(this, dataCore, dataConfig, data);
  }

  @Override
  public ISTCPlayActionInternal getLastPlayingAction() {
    // Returns the first live entry, which is the most recently added session, whatever its state.
    if (actions != null && actions.size() > 0) {
      Iterator<WeakReference<ISTCPlayActionInternal>> iterator = actions.iterator();
      while (iterator.hasNext()) {
        WeakReference<ISTCPlayActionInternal> reference = iterator.next();
        if (reference != null && reference.get() != null) {
          return reference.get();
        }
      }
    }
    return null;
  }

  @Override
  public boolean isPlaying() {
    // Example: with sessions [A in state 6, B in state 1], A is skipped and B makes the result
    // true.
    if (actions != null && actions.size() > 0) {
      Iterator<WeakReference<ISTCPlayActionInternal>> iterator = actions.iterator();
      while (iterator.hasNext()) {
        WeakReference<ISTCPlayActionInternal> reference = iterator.next();
        // 状态6、7、8、9、16视为未在播放
        if (reference != null && reference.get() != null && reference.get().getState() != 6 &&
                reference.get().getState() != 7 && reference.get().getState() != 8 &&
                reference.get().getState() != 9 && reference.get().getState() != 16) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  @Override
  public boolean hasPlayAction() {
    // Also counts entries whose session has been collected.
    return actions.size() > 0;
  }

  public void addAction(ISTCPlayActionInternal action) {
    // Inserted at the front so getLastPlayingAction sees the newest first. Adding the same action
    // twice lists it twice.
    actions.add(0, new WeakReference<>(action));
  }

  public void removeAction(ISTCPlayActionInternal action) {
    // Drops every entry for this action and also purges any cleared references it passes.
    Iterator<WeakReference<ISTCPlayActionInternal>> iterator = actions.iterator();
    while (iterator.hasNext()) {
      WeakReference<ISTCPlayActionInternal> reference = iterator.next();
      if (reference.get() != null) {
        if (reference.get() == action) {
          iterator.remove();
        }
      } else {
        iterator.remove();
      }
    }
  }
}
