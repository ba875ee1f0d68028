// Stand-in for the Unity Ads banner error code (members called by the project only).
package com.unity3d.services.banners;

public enum BannerErrorCode { NO_FILL }
