package unnamed;

/**
 * Supplies a message handler and an active flag; StaticStateHolder always reports false.
 */
public interface ChannelHolder {
   MessageHandler getHandler();

   boolean isActive();
}
