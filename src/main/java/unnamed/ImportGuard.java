package unnamed;

// The import checker as the lazy imports see it.
public class ImportGuard extends ImportChecker {
}
