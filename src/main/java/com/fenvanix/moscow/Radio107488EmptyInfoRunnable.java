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
          Radio107488.access$5200(this.owner);
          Radio107488.access$5400(this.owner);
          // Like the callback path without a lookup result. Artist, album, year and shoutcast are
          // cleared so values from the previous track are not shown.
          this.owner.trackInfoTitle = this.item.title;
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";

          this.owner.trackInfoShoutcast = "";

          this.owner.trackInfoDescription = this.item.description;
          Radio107488.access$5000(this.owner);
          this.owner.showingTrackInfo = true;
          this.owner.showDialog(2);
      }
  }
