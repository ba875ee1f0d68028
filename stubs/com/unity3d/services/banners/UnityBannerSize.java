// Stand-in for the Unity Ads banner size (members called by the project only).
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}
