<html><body><h1>${_t("m:login.title")}</h1>
<form method="post" action="/login?targetURL=${queryParams.targetURL!""}"><input name="login"><input name="password" type="password"></form>
<p>target:${targetPage}</p></body></html>
