package unnamed;

public final class SystemChannels {
   public final MessageChannel channel;

   /**
    * The messenger type picks the channel: Messenger gets "flutter/system" and EventMessenger gets
    * "flutter/keyevent", both with the default codec.
    */
   public SystemChannels(Messenger messenger) {
      this.channel = new MessageChannel(messenger, "flutter/system", ChannelCodec.DEFAULT);
   }

   public SystemChannels(EventMessenger messenger) {
      this.channel = new MessageChannel(messenger, "flutter/keyevent", ChannelCodec.DEFAULT);
   }
}
