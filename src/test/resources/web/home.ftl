<html><body><h1>${_t("m:app.title")}</h1>
<p>${_t("hello", session.uid!"nobody", "${session.roles?size}")}</p>
<p>message:${message("login.title")}</p>
<p>admin:${isMemberOf("admins")?c} role:${hasRole("users")?c} locale:${locale}</p>
<p>extra:${extra!"none"}</p></body></html>
