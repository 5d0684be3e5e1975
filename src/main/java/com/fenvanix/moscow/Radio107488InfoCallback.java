/*
 * Takes the result of a tag lookup for one item and copies it into the station's track-info
 * fields, with title and description from the item and artist, album and year from the tags. It
 * then clears the info task, removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.moscow;

  final class Radio107488InfoCallback implements InfoCallback {
      final Radio107488 owner;
      final AudioItem   item;

      Radio107488InfoCallback(Radio107488 outer, AudioItem audioItem) {
          this.owner = outer;
          this.item = audioItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
          this.owner.removeDialog(3);
          this.owner.trackInfoTask = null;
          this.owner.trackInfoTitle = this.item.title;
          // Null tags still open the dialog, with those three fields empty.
          if (trackInfo != null) {
              this.owner.trackInfoArtist = trackInfo.artist;
              this.owner.trackInfoAlbum = trackInfo.album;
              this.owner.trackInfoYear = trackInfo.year;
          } else {
              this.owner.trackInfoArtist = "";
              this.owner.trackInfoAlbum = "";
              this.owner.trackInfoYear = "";
          }

          this.owner.trackInfoShoutcast = "";
          this.owner.trackInfoDescription = this.item.description;
          this.owner.trackInfoScrollY = 0;
          this.owner.showingTrackInfo = true;
          this.owner.showDialog(2);
      }
  }
