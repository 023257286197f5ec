package unnamed;

public final class StaticStateHolder implements ChannelHolder {
   public final MessageHandler handler;

   public StaticStateHolder(MessageHandler handler) {
      this.handler = handler;
   }

   @Override
   public final MessageHandler getHandler() {
      return this.handler;
   }

   /**
    * Always reports inactive; this holder only carries the handler.
    */
   @Override
   public final boolean isActive() {
      return false;
   }
}
