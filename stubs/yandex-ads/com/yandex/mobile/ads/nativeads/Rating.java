// Stand-in for Yandex Mobile Ads' Rating (com.yandex.mobile.ads.nativeads): a view that shows a
// native ad's rating (RatingBar's own methods fit it).
package com.yandex.mobile.ads.nativeads;

public interface Rating {
  void setRating(float rating);

  float getRating();
}
