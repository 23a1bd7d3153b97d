/*
 * Flattens several overlapping timelines of XulDataNode items into one timeline with no overlaps,
 * where an item with a higher index keeps the time it covers. merge reads items from the list
 * child of each input child, and pushMerge reads the input's direct children. Both parse
 * start_time, end_time and index into MergeObject wrappers and sort them by index. They then cut
 * every earlier segment around each later one, re-sort by start time and write the surviving
 * segments into a new result node with updated times and a udid attribute. If the input is null or
 * has no children, it is returned unchanged.
 */
package com.dalnorix.evs.debug;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MergeTimeline {

	private MergeTimeline() {

	}

	public static XulDataNode merge(XulDataNode input) {
		List<MergeObject> sourceList = getAllObject(input);
		if (sourceList != null) {
			// Type 0 orders by index ascending, then by start time, so each object reached in the
			// loop outranks every segment already in mergeList and trims it.
			sortByType(sourceList, 0);
			int size = sourceList.size();
			XulDataNode result = XulDataNode.obtainDataNode("result");
			List<MergeObject> mergeList = new ArrayList<MergeObject>();
			for (MergeObject object : sourceList) {
				long startTime = object.startTime;
				long endTime = object.endTime;
				int index = object.index;
				// Each existing segment is compared with the new span [startTime, endTime]. A
				// segment the span fully covers is removed, one it overlaps at the front or back
				// is cut at the span's edge, and one that contains it is split in two. For
				// example, existing [0,100] and new [30,60] leave [0,30], the new [30,60] and a
				// cloned tail [60,100].
				Iterator<MergeObject> iteratorExist = mergeList.iterator();
				// Split-off tails are gathered here and added after the loop, because adding to
				// mergeList while its iterator is running would throw
				// ConcurrentModificationException.
				List<MergeObject> addExtraObjectList = new ArrayList<MergeObject>();
				while (iteratorExist.hasNext()) {
					MergeObject objectExist = iteratorExist.next();
					// A span that only touches a segment, with endTime equal to that segment's
					// start, sets the start to the same value, so touching segments survive
					// unchanged.
					if (startTime < objectExist.startTime) {
						if (endTime >= objectExist.startTime) {
							if (endTime < objectExist.endTime) {
								objectExist.startTime = endTime;
							} else if (endTime >= objectExist.endTime) {
								iteratorExist.remove();
							}
						}
					} else if (startTime == objectExist.startTime) {
						if (endTime < objectExist.endTime) {
							objectExist.startTime = endTime;
						} else if (endTime >= objectExist.endTime) {
							iteratorExist.remove();
						}
					} else if (startTime > objectExist.startTime && startTime <= objectExist.endTime) {
						if (endTime >= objectExist.endTime) {
							objectExist.endTime = startTime;
						} else if (endTime < objectExist.endTime) {
							// the new item splits the existing one in two
							MergeObject replaceObj = objectExist.clone();
							objectExist.endTime = startTime;
							replaceObj.startTime = endTime;
							addExtraObjectList.add(replaceObj);
						}
					}
				}
				// The new object always goes in whole. Input spans with startTime >= endTime,
				// including times that failed to parse and became -1, stay in the list and are
				// dropped later by the length check in appendItem.
				mergeList.add(object);
				if (!addExtraObjectList.isEmpty()) {
					mergeList.addAll(addExtraObjectList);
				}
			}
			XulLog.d("", mergeList);
			// Type 1 orders by start time, then by index, so the output runs in time order.
			sortByType(mergeList, 1);
			XulDataNode list = result.appendChild("list");
			for (MergeObject object : mergeList) {
				appendItem(list, object);
			}
			return result;
		}
		// Reached only when getAllObject returned null, that is, for a null or childless input.
		return input;
	}

	/**
	 * Uses the same trimming as merge. Here the items are the input's direct children, and the
	 * survivors are appended straight under result, which carries arrange_film_mode set to push.
	 */
	public static XulDataNode pushMerge(XulDataNode input) {
		List<MergeObject> sourceList = getAllPushObject(input);
		if (sourceList != null) {
			sortByType(sourceList, 0);
			XulDataNode result = XulDataNode.obtainDataNode("result");
			result.setAttribute("arrange_film_mode", "push");
			List<MergeObject> mergeList = new ArrayList<MergeObject>();
			for (MergeObject object : sourceList) {
				long startTime = object.startTime;
				long endTime = object.endTime;
				int index = object.index;
				Iterator<MergeObject> iteratorExist = mergeList.iterator();
				List<MergeObject> addExtraObjectList = new ArrayList<MergeObject>();
				while (iteratorExist.hasNext()) {
					MergeObject objectExist = iteratorExist.next();
					if (startTime < objectExist.startTime) {
						if (endTime >= objectExist.startTime) {
							if (endTime < objectExist.endTime) {
								objectExist.startTime = endTime;
							} else if (endTime >= objectExist.endTime) {
								iteratorExist.remove();
							}
						}
					} else if (startTime == objectExist.startTime) {
						if (endTime < objectExist.endTime) {
							objectExist.startTime = endTime;
						} else if (endTime >= objectExist.endTime) {
							iteratorExist.remove();
						}
					} else if (startTime > objectExist.startTime && startTime <= objectExist.endTime) {
						if (endTime >= objectExist.endTime) {
							objectExist.endTime = startTime;
						} else if (endTime < objectExist.endTime) {
							// the new item splits the existing one in two
							MergeObject replaceObj = objectExist.clone();
							objectExist.endTime = startTime;
							replaceObj.startTime = endTime;
							addExtraObjectList.add(replaceObj);
						}
					}
				}
				mergeList.add(object);
				if (!addExtraObjectList.isEmpty()) {
					mergeList.addAll(addExtraObjectList);
				}
			}
			XulLog.d("", mergeList);
			sortByType(mergeList, 1);
			for (MergeObject object : mergeList) {
				appendPushItem(result, object);
			}
			return result;
		}
		return input;
	}

	/**
	 * Writes out a segment only if it still has positive length and data. The udid is the hash of
	 * index, stayTime, the trimmed times and every content_ids value, so the two halves of a split
	 * item get different udids. Without content_ids nothing is added to the builder, so all such
	 * items share one udid.
	 */
	private static void appendItem(XulDataNode list, MergeObject object) {
		if (object.startTime < object.endTime) {
			XulDataNode data = object.data;
			if (data != null) {
				StringBuilder sb = new StringBuilder();
				String index = data.getAttributeValue("index");
				String stayTime = data.getAttributeValue("stayTime");
				XulUtils.tryParseLong(stayTime, 0);
				XulDataNode contentIds = data.getChildNode("content_ids");
				if (contentIds != null) {
					XulDataNode firstChild = contentIds.getFirstChild();
					sb.append(index).append(stayTime).append(object.startTime).append(object.endTime);
					while (firstChild != null) {
						String firstChildValue = firstChild.getValue();
						sb.append(firstChildValue);
						firstChild = firstChild.getNext();
					}
				}
				// Overwrites the times read from the input, so the output shows the cut segment
				// rather than the original span.
				data.setAttribute("start_time", String.valueOf(object.startTime));
				data.setAttribute("end_time", String.valueOf(object.endTime));
				data.setAttribute("udid", sb.toString().hashCode());
				list.appendChild(data);
			}
		}
	}

	/**
	 * Builds the udid from index, the trimmed times and the content attribute, and adds the node
	 * directly under the given parent.
	 */
	private static void appendPushItem(XulDataNode list, MergeObject object) {
		if (object.startTime < object.endTime) {
			XulDataNode data = object.data;
			StringBuilder sb = new StringBuilder();
			String index = data.getAttributeValue("index");
			String content = data.getAttributeValue("content");
			sb.append(index).append(object.startTime).append(object.endTime).append(content);
			data.setAttribute("start_time", String.valueOf(object.startTime));
			data.setAttribute("end_time", String.valueOf(object.endTime));
			data.setAttribute("udid", sb.toString().hashCode());
			list.appendChild(data);
		}
	}

	/**
	 * Both modes compare index and start time. Type 0 makes index the primary key, and any other
	 * type makes start time primary, with the other value breaking ties.
	 */
	private static void sortByType(List<MergeObject> sourceList, final int type) {
		Collections.sort(sourceList, new Comparator<MergeObject>() {
			@Override
			public int compare(MergeObject olhs, MergeObject orhs) {
				int indexResult = olhs.index - orhs.index;
				long timeResult = olhs.startTime - orhs.startTime;
				if (type == 0) {
					return sort(timeResult, indexResult < 0, indexResult == 0);
				} else {
					return sort(indexResult, timeResult < 0, timeResult == 0);
				}
			}
		});
	}

	/**
	 * Turns the primary comparison into -1, 0 or 1: less gives -1 and greater gives 1. On a tie,
	 * the sign of compare decides. For example, type 0 with equal indexes and start times 10 and 5
	 * gives compare 5, so the result is 1.
	 */
	private static int sort(long compare, boolean less, boolean equal) {
		int result = -1;
		if (!less) {
			if (equal) {
				if (compare > 0) {
					result = 1;
				} else if (compare >= 0) {
					result = 0;
				}
			} else {
				result = 1;
			}
		}
		return result;
	}


	/**
	 * Collects the items under the list child of every child of input. A child without a list
	 * contributes nothing, and missing or unparsable times and indexes become -1. Returns null
	 * only for a null or childless input.
	 */
	private static List<MergeObject> getAllObject(XulDataNode input) {
		List<MergeObject> list = null;
		if (input != null && input.hasChild()) {
			XulDataNode child = input.getFirstChild();
			list = new ArrayList<MergeObject>();
			while (child != null) {
				XulDataNode itemList = child.getChildNode("list");
				if (itemList != null) {
					XulDataNode item = itemList.getFirstChild();
					while (item != null) {
						String startTime = item.getAttributeValue("start_time");
						String endTime = item.getAttributeValue("end_time");
						String index = item.getAttributeValue("index");
						MergeObject object = new MergeObject();
						// 原始数据，放到一个隔离区
						object.data = item.makeClone();
						object.startTime = XulUtils.tryParseLong(startTime, -1);
						object.endTime = XulUtils.tryParseLong(endTime, -1);
						object.index = XulUtils.tryParseInt(index, -1);
						list.add(object);
						item = item.getNext();
					}
				}
				child = child.getNext();
			}
		}
		return list;
	}

	/**
	 * Like getAllObject, but each direct child of input is itself an item.
	 */
	private static List<MergeObject> getAllPushObject(XulDataNode input) {
		List<MergeObject> list = null;
		if (input != null && input.hasChild()) {
			XulDataNode child = input.getFirstChild();
			list = new ArrayList<MergeObject>();
			while (child != null) {
				String startTime = child.getAttributeValue("start_time");
				String endTime = child.getAttributeValue("end_time");
				String index = child.getAttributeValue("index");
				MergeObject object = new MergeObject();
				object.data = child.makeClone();
				object.startTime = XulUtils.tryParseLong(startTime, -1);
				object.endTime = XulUtils.tryParseLong(endTime, -1);
				object.index = XulUtils.tryParseInt(index, -1);
				list.add(object);
				child = child.getNext();
			}
		}
		return list;
	}

	/**
	 * Mutable wrapper whose times are cut in place while merging. data is the node that is finally
	 * emitted.
	 */
	private static class MergeObject {
		private long startTime;
		private long endTime;
		private int index;
		private XulDataNode data;

		@Override
		public MergeObject clone() {
			MergeObject mergeObject = new MergeObject();
			mergeObject.startTime = this.startTime;
			mergeObject.endTime = this.endTime;
			mergeObject.index = this.index;
			mergeObject.data = this.data.makeClone();
			return mergeObject;
		}

		@Override
		public String toString() {
			return "MergeObject{" +
					"startTime=" + startTime +
					", endTime=" + endTime +
					", index=" + index +
					'}';
		}
	}

}
