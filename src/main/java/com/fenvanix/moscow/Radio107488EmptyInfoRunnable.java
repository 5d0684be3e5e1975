/*
 * Fills the station's track-info fields from the item alone, leaving artist, album, year and
 * stream details empty, forgets the info task, and replaces dialog 3 with dialog 2.
 */
package com.fenvanix.moscow;

  final class Radio107488EmptyInfoRunnable implements Runnable {
      final Radio107488  owner;
      final AudioItem    item;

      Radio107488EmptyInfoRunnable(Radio107488 outer, AudioItem audioItem) {
          this.owner = outer;
          this.item = audioItem;
      }

      @Override
      public final void run() {
          this.owner.removeDialog(3);
          this.owner.trackInfoTask = null;
          this.owner.trackInfoTitle = this.item.title;
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";

          this.owner.trackInfoShoutcast = "";

          this.owner.trackInfoDescription = this.item.description;
          // The scroll position restarts at 0 for the new info.
          this.owner.trackInfoScrollY = 0;
          this.owner.showingTrackInfo = true;
          this.owner.showDialog(2);
      }
  }
