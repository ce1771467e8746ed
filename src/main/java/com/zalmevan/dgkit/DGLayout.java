/*
 * A FrameLayout, so its children stack in one frame, that also keeps the ad banner's last status,
 * position and visibility in plain fields; the two setters only store values and read nothing
 * back.
 */
package com.zalmevan.dgkit;

import android.content.Context;
import android.widget.FrameLayout;

//////////////////////////////////////////////////////////////////////////
// The layout that holds the game's view and keeps the ad banner's
// status and position.
//////////////////////////////////////////////////////////////////////////
public class DGLayout extends FrameLayout
{
        private int						nBannerStatus;
        private int						nBannerX;
        private int						nBannerY;
        private boolean					bBannerVisible;
        //////////////////////////////////////////////////////////////////////////
        public DGLayout( Context context )
        {
                super( context );
        }
        //////////////////////////////////////////////////////////////////////////
        public void setBannerStatus( int nStatus )
        {
                nBannerStatus = nStatus;
        }
        //////////////////////////////////////////////////////////////////////////
        public void setBannerPos( int nX, int nY, boolean bVisible )
        {
                // Position and visibility are always replaced together, so hiding the banner still
                // means passing some coordinates.
                nBannerX = nX;
                nBannerY = nY;
                bBannerVisible = bVisible;
        }
}
