/*
 * Copies a developer's play parameters into the SDK's play-action bean. It adds the page and play
 * session ids, the event type and the duration, which all come from the constructor, and stamps
 * the current time. Enum values are sent as lower-case names, and numbers are sent as decimal
 * strings.
 */
package com.dalnorix.data.acquisition.manager2.builder;

import com.dalnorix.data.acquisition.beanExternal.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.type.PlayEventType;
import com.dalnorix.data.acquisition.beanInternal.PlayActionBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.data2.ReportInfo;

public class PlayActionBuilder extends BeanBuilder<PlayParams, PlayActionBean_SDKSDKPrivate> {
  private final String pageSid;
  private final String playSid;

  /**
   * Set only in the constructor, so each builder reports one event type and one duration.
   */
  private PlayEventType eventType;
  private long durationMillis;

  public PlayActionBuilder(ReportInfo core, PlayParams bean, String pageSid, String playSid,
                           PlayEventType eventType, long durationMillis) {
    super(core, bean);
    this.pageSid = pageSid;
    this.playSid = playSid;
    this.eventType = eventType;
    this.durationMillis = durationMillis;
  }

  @Override
  protected PlayActionBean_SDKSDKPrivate createBean(ReportInfo core, PlayParams bean) {
    PlayActionBean_SDKSDKPrivate playBean = new PlayActionBean_SDKSDKPrivate(core);

    playBean.setPage_sid(pageSid);
    playBean.setPlay_sid(playSid);
    playBean.setPage_id(bean.getPage_id());
    playBean.setAsset_id(bean.getAsset_id());
    playBean.setCategory_id(bean.getCategory_id());
    playBean.setVideo_id(bean.getVideo_id());
    playBean.setVideo_name(bean.getVideo_name());
    // getVideo_type() must not return null, or name() throws. The constant's name is lower-cased,
    // so a constant named LIVE is sent as "live".
    playBean.setVideo_type(bean.getVideo_type().name().toLowerCase());
    playBean.setEpisode_id(bean.getEpisode_id());
    playBean.setMedia_id(bean.getMedia_id());
    // The numeric start time and length are sent as decimal strings through String.valueOf.
    playBean.setPlaybill_start_time(String.valueOf(bean.getPlaybill_start_time()));
    playBean.setPlaybill_length(String.valueOf(bean.getPlaybill_length()));
    playBean.setPlaybill_name(bean.getPlaybill_name());
    playBean.setExt_info(bean.getExt_info());
    playBean.setEvent_status(bean.getEvent_status());
    playBean.setEvent_time(String.valueOf(System.currentTimeMillis()));
    // The caller supplies the duration, already in milliseconds, and it is passed on unchanged.
    playBean.setDuration(String.valueOf(durationMillis));
    // eventType must not be null, or name() throws a NullPointerException.
    playBean.setEvent_type(eventType.name().toLowerCase());
    // This is a second currentTimeMillis call, so report_time can come out a millisecond or so
    // later than event_time.
    playBean.setReport_time(String.valueOf(System.currentTimeMillis()));

    return playBean;
  }
}
