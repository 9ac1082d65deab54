package unnamed;

public final class ResumeLambda extends LambdaImpl implements SingleArgFunction {
    public final Resumable continuation;

    public ResumeLambda(Resumable continuation) {
        super(1);
        this.continuation = continuation;
    }

    // Whatever the cause, the continuation is resumed with the unit value
    @Override
    public final Object call(Object obj) {
        Throwable th = (Throwable) obj;
        this.continuation.resume(UnitValue.INSTANCE);
        return UnitValue.INSTANCE;
    }
}
