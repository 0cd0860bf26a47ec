package oracle.javatools.exports.message;

import java.util.logging.Level;

/**
 * Reveals the severity or significance of a {@link Message} in its {@link MessageInfo}.
 * <p>
 * A {@code Severity} is roughly comparable to a {@link Level}:<pre>
 *      {@link Severity#ERROR ERROR} ~ {@link Level#SEVERE SEVERE}
 *      {@link Severity#WARNING WARNING} ~ {@link Level#WARNING WARNING}
 *      {@link Severity#NOTE NOTE} ~ {@link Level#INFO INFO}
 *      {@link Severity#TRACE TRACE} ~ {@link Level#FINE FINE}
 * </pre>
 */
public enum Severity {

  ERROR {
    @Override
    public Level getLevel () {
      return Level.SEVERE;
    }
  },

  WARNING {
    @Override
    public Level getLevel () {
      return Level.WARNING;
    }
  },

  NOTE {
    @Override
    public Level getLevel () {
      return Level.INFO;
    }
  },

  TRACE {
    @Override
    public Level getLevel () {
      return Level.FINE;
    }
  };

  /**
   * Get the roughly corresponding {@link Level} for this {@code Severity}.
   *
   * @return the roughly corresponding {@link Level}
   * @see    Severity class documentation
   */
  public abstract Level getLevel ();

  /**
   * Determine whether this {@code Severity} is worse than another.
   * <p>
   * The following are {@code true}:<pre>
   *      {@link Severity#ERROR ERROR}.{@linkplain #isWorseThan isWorseThan}({@link Severity#WARNING WARNING})
   *      {@link Severity#WARNING WARNING}.{@linkplain #isWorseThan isWorseThan}({@link Severity#NOTE NOTE})
   * </pre>
   *
   * @param  that the other {@code Severity}
   * @return      {@code true} if this {@code Severity} is worse
   */
  public boolean isWorseThan (final Severity that) {
    // Constants are declared from worst to best, so a lower ordinal means worse. Reordering them
    // changes every comparison here.
    return this.ordinal() < that.ordinal();
  }

  /**
   * Determine whether this {@code Severity} is better than another.
   *
   * @param  that the other {@code Severity}
   * @return {@code true} if this {@code Severity} is better than another
   * @see    #isWorseThan
   */
  public boolean isBetterThan (final Severity that) {
    // This is the strict inverse of isWorseThan, so equal severities are neither better nor worse.
    return this.ordinal() > that.ordinal();
  }

  /**
   * Get the {@linkplain #isWorseThan worst of} two {@link Severity Severities}.
   *
   * @param  severity1 one {@code Severity}
   * @param  severity2 the other {@code Severity}
   * @return           the worst of the two
   * @see    #isWorseThan
   */
  public static Severity worstOf (final Severity severity1, final Severity severity2) {
    // On a tie, severity1 is returned. For example, worstOf(NOTE, WARNING) gives WARNING because
    // ordinal 1 is below 2.
    return severity1.ordinal() <= severity2.ordinal() ? severity1 : severity2;
  }

}
