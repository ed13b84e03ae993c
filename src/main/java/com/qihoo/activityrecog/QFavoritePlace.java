/*
 * Wraps a QUserPlace with a user-given name and the stays recorded there. QPlaceComparator ranks
 * places by the place's confidence and the stays. getEstimatedTimeRange turns the stays into one
 * typical visit. Parceling writes the place, the name, the stay count, and then each start and
 * duration pair; the private constructor reads them back in that same order.
 */
package com.qihoo.activityrecog;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * @brief	a place the user often stays at: the place itself, a name and the stays recorded there
 */
public class QFavoritePlace implements Parcelable {

	/**
	 * One stay: its start (ms since the epoch) and how long it lasted (ms). Serializable, as the
	 * history stores the list of stays as one blob.
	 */
	public static class QTimeRange implements Serializable {
		private static final long serialVersionUID = 1L;

		public long startTime;
		public long duration;

		public QTimeRange(long startTime, long duration) {
			this.startTime = startTime;
			this.duration = duration;
		}
	}

	/**
	 * Ranks places: by confidence, then by the number of stays, then by the time stayed in all.
	 */
	public static class QPlaceComparator implements Comparator<QFavoritePlace> {
		@Override
		public int compare(QFavoritePlace a, QFavoritePlace b) {
			if (a.place.getConfidence() != b.place.getConfidence()) {
				// Ascending order: sorting with this comparator puts the lowest-ranked place
				// first.
				return a.place.getConfidence() < b.place.getConfidence() ? -1 : 1;
			}
			if (a.stayedTime.size() != b.stayedTime.size()) {
				return a.stayedTime.size() < b.stayedTime.size() ? -1 : 1;
			}
			long stayedA = a.getTotalStayedTime(), stayedB = b.getTotalStayedTime();
			// Comparing instead of subtracting keeps large totals from overflowing the int result.
			return stayedA < stayedB ? -1 : (stayedA == stayedB ? 0 : 1);
		}
	}

	private QUserPlace place;
	private String name = "";
	/**
	 * Never null: the constructors keep this empty list unless a non-null list is passed in.
	 */
	private List<QTimeRange> stayedTime = new ArrayList<QTimeRange>();

	public QFavoritePlace(QUserPlace place) {
		this.place = place;
	}

	/**
	 * A null list means no stays.
	 */
	public QFavoritePlace(QUserPlace place, List<QTimeRange> stayedTime) {
		this.place = place;
		if (stayedTime != null) {
			// The given list itself is kept, not copied, so the caller's later changes show here.
			this.stayedTime = stayedTime;
		}
	}

	public QUserPlace getPlace() {
		return place;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The live list is returned; adding to it records a stay.
	 */
	public List<QTimeRange> getStayedTime() {
		return stayedTime;
	}

	private long getTotalStayedTime() {
		long total = 0;
		for (QTimeRange range : stayedTime) {
			total += range.duration;
		}
		return total;
	}

	/**
	 * The usual stay: the mean start time of day (local time) and the mean duration, dated on the
	 * day of the latest stay. Null with fewer than two stays.
	 */
	public QTimeRange getEstimatedTimeRange() {
		if (stayedTime.size() < 2) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		long startOfDaySum = 0;
		long durationSum = 0;
		long latest = 0;
		for (QTimeRange range : stayedTime) {
			calendar.setTimeInMillis(range.startTime);
			// The start as ms since local midnight: 08:30:15 gives (8*60+30)*60+15 = 30,615 s, so
			// 30,615,000 ms.
			startOfDaySum += ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60L
					+ calendar.get(Calendar.SECOND)) * 1000L;
			durationSum += range.duration;
			// The latest start decides which day the estimate is dated on.
			latest = Math.max(latest, range.startTime);
		}
		calendar.setTimeInMillis(latest);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Stays starting at 08:00 and 09:00, lasting 1 h and 3 h, give 08:30 on the latest stay's
		// day and a 2 h duration; times of day use the default time zone.
		return new QTimeRange(calendar.getTimeInMillis() + startOfDaySum / stayedTime.size(), durationSum / stayedTime.size());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.place, flags);
		dest.writeString(this.name);
		// The count goes before the pairs so that the reading constructor knows how many to read.
		dest.writeInt(this.stayedTime.size());
		for (QTimeRange range : this.stayedTime) {
			dest.writeLong(range.startTime);
			dest.writeLong(range.duration);
		}
	}

	private QFavoritePlace(Parcel in) {
		this.place = in.readParcelable(QUserPlace.class.getClassLoader());
		this.name = in.readString();
		// Java evaluates arguments left to right, so startTime is read before duration, matching
		// the write order.
		for (int i = in.readInt(); i > 0; i--) {
			this.stayedTime.add(new QTimeRange(in.readLong(), in.readLong()));
		}
	}

	public static final Parcelable.Creator<QFavoritePlace> CREATOR = new Parcelable.Creator<QFavoritePlace>() {
		@Override
		public QFavoritePlace createFromParcel(Parcel source) {
			return new QFavoritePlace(source);
		}

		@Override
		public QFavoritePlace[] newArray(int size) {
			return new QFavoritePlace[size];
		}
	};
}
