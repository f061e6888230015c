// Stand-in for the support library's NotificationCompat (Maven Central's support-v4 lacks it):
// the builder and big-text style hand on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
	public static class BigTextStyle
	{
		final Notification.BigTextStyle _style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text)
		{
			_style.bigText(text);
			return this;
		}
	}

	public static class Builder
	{
		private final Notification.Builder _builder;

		public Builder(Context context)
		{
			_builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon)
		{
			_builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title)
		{
			_builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text)
		{
			_builder.setContentText(text);
			return this;
		}

		/**
		 * Accepts only BigTextStyle, whereas the support library's setStyle takes any
		 * NotificationCompat.Style.
		 */
		public Builder setStyle(BigTextStyle style)
		{
			_builder.setStyle(style._style);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel)
		{
			_builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setPriority(int priority)
		{
			_builder.setPriority(priority);
			return this;
		}

		public Builder setDefaults(int defaults)
		{
			_builder.setDefaults(defaults);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent)
		{
			_builder.setContentIntent(intent);
			return this;
		}

		public Notification build()
		{
			return _builder.build();
		}
	}
}
