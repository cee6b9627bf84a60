<html><body>Welcome</body></html>
