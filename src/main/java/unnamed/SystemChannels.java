package unnamed;

public final class SystemChannels {
   public final MessageChannel channel;

   /**
    * The messenger type picks the channel: Messenger gets "flutter/system" and EventMessenger gets
    * "flutter/keyevent", both with the default codec.
    */
   public SystemChannels(Messenger messenger) {
      MessageChannel systemChannel = new MessageChannel(messenger, "flutter/system", ChannelCodec.DEFAULT);
      this.channel = systemChannel;
   }

   public SystemChannels(EventMessenger messenger) {
      MessageChannel keyEventChannel = new MessageChannel(messenger, "flutter/keyevent", ChannelCodec.DEFAULT);
      this.channel = keyEventChannel;
   }
}
